/*
 * List plugin for verification bills whose column and data-provider hooks, and the nested
 * provider's key-field lookup, all pass straight through to the inherited behaviour without adding
 * anything.
 */
package kd.hr.hbp.formplugin.web.coordination;

import java.util.List;

import kd.bos.entity.datamodel.ListField;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 列表插件
 *
 */
public class EmpCoordVerifBillDynamicColumnList extends HRDataBaseList {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
    }

    /**
     * Returns the parent's key fields unchanged.
     */
    public static class DataProvider extends ListDataProvider {
        @Override
        public List<ListField> getKeyFields() {
            return super.getKeyFields();
        }
    }


}
