/*
 * Stand-in for the host platform's API (not the platform): a column of a list's filter panel, on
 * one field of the list's entity; the user opens its lookup list with the host's
 * ListView.lookUpFilterColumn(key).
 */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboItem;

public class FilterColumn extends Control {

    private MainEntityType entityType;
    private FilterField filterField;
    private String fieldName;
    private LocaleString caption;
    private List<ComboItem> comboItems = new ArrayList<>();
    private List<Object> defaultValues = new ArrayList<>();
    private Boolean multi;
    private Boolean mustInput;
    private Boolean custom;
    private String parentViewKey;
    private String type;
    private String defaultValue;

    public FilterColumn() {
    }

    public FilterColumn(MainEntityType entityType, FilterField filterField) {
        this.entityType = entityType;
        this.filterField = filterField;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public FilterField getFilterField() {
        return filterField;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    /** The default values, as given. */
    public void setDefaultValues(Object[] defaultValues) {
        this.defaultValues = new ArrayList<>(Arrays.asList(defaultValues));
    }

    /** The one default value of a single-value column. */
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The key of the filter view the column is in: "schemefilterview" for a filter scheme's column. */
    public String getParentViewKey() {
        return parentViewKey;
    }

    public void setParentViewKey(String parentViewKey) {
        this.parentViewKey = parentViewKey;
    }

    /** The kind of value the column takes, e.g. "date", "datetime", "text". */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Boolean getMulti() {
        return multi;
    }

    public void setMulti(Boolean multi) {
        this.multi = multi;
    }

    public Boolean getMustInput() {
        return mustInput;
    }

    public void setMustInput(Boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Boolean getCustom() {
        return custom;
    }

    public void setCustom(Boolean custom) {
        this.custom = custom;
    }
}
