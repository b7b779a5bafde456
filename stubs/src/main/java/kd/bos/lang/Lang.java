/*
 * Stand-in for the host platform's API (not the platform): the languages of the platform.
 */
package kd.bos.lang;

public enum Lang {
    zh_CN,
    zh_TW,
    en_US
}
