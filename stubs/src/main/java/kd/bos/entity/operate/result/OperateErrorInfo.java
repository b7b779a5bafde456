/*
 * Stand-in for the host platform's API (not the platform): an error of an operation about one row.
 */
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
}
