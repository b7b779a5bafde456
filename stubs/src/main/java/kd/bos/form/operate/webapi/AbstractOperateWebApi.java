/*
 * Stand-in for the host platform's API (not the platform): an operation called as a web API.
 */
package kd.bos.form.operate.webapi;

public class AbstractOperateWebApi {
}
