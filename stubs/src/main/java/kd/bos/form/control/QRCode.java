/*
 * Stand-in for the host platform's API (not the platform): a QR code of a url; the url it encodes is readable.
 */
package kd.bos.form.control;

public class QRCode extends Control {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
