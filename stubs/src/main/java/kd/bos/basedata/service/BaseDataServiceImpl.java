/*
 * Stand-in for the host platform's API (not the platform): the base-data service: which rows of a base entity organizations may use.
 */
package kd.bos.basedata.service;

public class BaseDataServiceImpl {
}
