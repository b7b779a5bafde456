/*
 * Stand-in for the host platform's API (not the platform): one message of an operation about one row (its pk; none when about no row).
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
