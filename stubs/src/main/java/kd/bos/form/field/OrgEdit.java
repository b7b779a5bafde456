/*
 * Stand-in for the host platform's API (not the platform): the edit of an organization field.
 */
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
