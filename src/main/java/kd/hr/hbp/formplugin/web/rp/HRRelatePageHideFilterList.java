/*
 * Adds one custom control metadata entry when the list loads its control metadata. The entry sets
 * vi to 0 on the filtercontainerap control and on its nested fastsearchgridview item.
 */
package kd.hr.hbp.formplugin.web.rp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public final class HRRelatePageHideFilterList extends HRDataBaseList {

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs loadCustomControlMetasArgs) {
        super.loadCustomControlMetas(loadCustomControlMetasArgs);

        Map<String, Object> ctl = new HashMap<String, Object>();
        ctl.put("id", "filtercontainerap");
        ctl.put("vi", 0);
        List<Map<String, Object>> listItems = new ArrayList<>(1);

        Map<String, Object> ctlItem = new HashMap<String, Object>();
        ctlItem.put("id", "fastsearchgridview");
        ctlItem.put("vi", 0);
        listItems.add(ctlItem);
        ctl.put("items", listItems);

        // This entry is appended after the base class has added its own items.
        loadCustomControlMetasArgs.getItems().add(ctl);
    }
}
