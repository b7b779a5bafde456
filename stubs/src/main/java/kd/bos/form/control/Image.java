/*
 * Stand-in for the host platform's API (not the platform): an image; the url it shows is readable.
 */
package kd.bos.form.control;

public class Image extends Control {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
