/*
 * Checks the unsaved-changes confirmation of two close-check plugins on a stored bill with a
 * header name and two entry rows. It covers which edits trigger the confirmation and how the
 * detail text lists changed header fields and entry rows. Answering yes closes the view, while
 * answering no keeps it open, and the next close asks again.
 */
package kd.hr.hbp.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Confirm before closing with unsaved changes: CloseCheckFormPlugin and HRCloseCheckFormPlugin. */
class CloseCheckPluginsTest {

    /**
     * The message and the HR plugin's detail break lines with the platform separator, so the
     * expected texts are built with it.
     */
    private static final String NL = System.lineSeparator();

    private long billId;

    @BeforeEach
    void storeABillWithTwoRows() {
        MemoryStore.clear();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("test_bill");
        bill.set("name", "张三");
        bill.getDynamicObjectCollection("entryentity").addNew().set("item", "a");
        bill.getDynamicObjectCollection("entryentity").addNew().set("item", "b");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // The id is read after saving, once the store has assigned it.
        billId = bill.getLong("id");
    }

    @Test
    void closeCheckAsksBeforeClosingAChangedFormAndClosesOnExit() {
        FormView view = FormView.open(TestForms.bill("test_bill", billId), new CloseCheckFormPlugin());
        view.getModel().setValue("name", "李四");
        // Row index 1 is the second entry row, which the detail reports as row 2.
        view.getModel().setValue("item", "c", 1);

        view.close();

        assertFalse(view.isClosed());
        FormView.Confirm confirm = view.getConfirms().get(0);
        assertEquals("检测到您有更改内容，是否不保存直接退出？" + NL + "若不保存，将丢失这些更改。", confirm.getMessage());
        // This plugin ends the header part with a full stop and joins it to the entry part with a
        // literal CRLF. The HR plugin does neither.
        assertEquals("单据头字段变动：名称。\r\n分录第2行变动字段：项目", confirm.getDetail());
        assertEquals(MessageBoxOptions.OKCancel, confirm.getOptions());
        // The Yes button is relabelled, and the button names are keyed by the result's value.
        assertEquals("直接退出", confirm.getButtonNames().get(MessageBoxResult.Yes.getValue()));

        view.answerConfirm(true);

        assertTrue(view.isClosed());
    }

    @Test
    void closeCheckClosesWithoutAskingWhenOnlyUncheckedOrUnnamedFieldsChanged() {
        CloseCheckFormPlugin plugin = new CloseCheckFormPlugin() {
            @Override
            protected List<String> getUnCheckFields() {
                return Collections.singletonList("name");
            }
        };
        FormView view = FormView.open(TestForms.bill("test_bill", billId), plugin);
        view.getModel().setValue("name", "李四");
        // remark and note also change, yet no confirmation appears, so edits to these fields are
        // ignored as well.
        view.getModel().setValue("remark", "备注");
        view.getModel().setValue("note", "说明", 0);

        view.close();

        assertTrue(view.getConfirms().isEmpty());
        assertTrue(view.isClosed());
    }

    @Test
    void closeCheckKeepsTheFormOpenWhenTheUserGoesBackToEditingAndAsksAgain() {
        FormView view = FormView.open(TestForms.bill("test_bill", billId), new CloseCheckFormPlugin());
        view.getModel().setValue("name", "李四");
        view.close();

        // Going back to editing keeps the changes, so the second close raises a second
        // confirmation.
        view.answerConfirm(false);
        view.close();

        assertFalse(view.isClosed());
        assertEquals(2, view.getConfirms().size());
    }

    @Test
    void hrCloseCheckListsChangedAndAddedRowsAndClosesOnExit() {
        FormView view = FormView.open(TestForms.bill("test_bill", billId), new HRCloseCheckFormPlugin());
        view.getModel().setValue("name", "李四");
        view.getModel().setValue("item", "c", 0);
        // createNewEntryRow returns the new row's index. With two stored rows, the added row is
        // reported as row 3.
        int added = view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("item", "d", added);

        view.close();

        assertFalse(view.isClosed());
        FormView.Confirm confirm = view.getConfirms().get(0);
        // Lines are joined with the platform separator: header fields first, then changed rows,
        // then added rows on their own line.
        assertEquals("单据头变动字段：名称" + NL + "分录第1行变动字段：项目" + NL + "分录新增了第3行", confirm.getDetail());

        view.answerConfirm(true);

        assertTrue(view.isClosed());
    }

    @Test
    void hrCloseCheckClosesAnUnchangedFormWithoutAsking() {
        FormView view = FormView.open(TestForms.bill("test_bill", billId), new HRCloseCheckFormPlugin());

        // With no edits, the form closes at once and no confirmation is recorded.
        view.close();

        assertTrue(view.getConfirms().isEmpty());
        assertTrue(view.isClosed());
    }
}
