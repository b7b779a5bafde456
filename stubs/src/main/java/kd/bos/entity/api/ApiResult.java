/*
 * Stand-in for the host platform's API (not the platform): the result of a web API call: success, error code, message and data.
 */
package kd.bos.entity.api;

public class ApiResult {
}
