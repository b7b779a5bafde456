/*
 * Restricts the salary rank pick list to rows whose type is SPECIAL. The condition is added on top
 * of whatever the parent's core filter adds.
 */
package kd.hr.hbp.formplugin.web.controller.swc.hsbs;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.base.AbstractBasedataController;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;

public final class SalarySpecialRankF7FastFilter extends AbstractBasedataController {

    private static final long serialVersionUID = 47667710596181281L;

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        super.buildBaseDataCoreFilter(event);
        List<QFilter> qFilters = Lists.newArrayListWithCapacity(16);
        qFilters.add(new QFilter("type", "=", "SPECIAL"));
        event.addQFilters(qFilters);
    }
}
