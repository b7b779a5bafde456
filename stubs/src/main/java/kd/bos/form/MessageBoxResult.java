/*
 * Stand-in for the host platform's API (not the platform): the button a confirm box was closed with. OK in an OK/Cancel box answers Yes.
 */
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6), No(7), Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
