/*
 * A serializable bean describing a certificate card: holder name, certificate number, country
 * code, expiry date, a flag for no fixed term, and extra text.
 */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 证照卡片信息
 *
 */
public class CredentialsInfo implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances readable across builds. Changing it
     * makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 人员姓名
     */
    private String personName;

    /**
     * 证件号
     */
    private String credentialsNo;

    /**
     * 国家地区
     */
    private String countryCode;

    /**
     * 有效期至
     */
    private Date expirationDate;

    /**
     * 是否无固定期限
     */
    private boolean isnofixedterm;

    /**
     * 附加信息
     */
    private String otherInfo;

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getCredentialsNo() {
        return credentialsNo;
    }

    public void setCredentialsNo(String credentialsNo) {
        this.credentialsNo = credentialsNo;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * Returns the stored Date itself, so changing the returned object changes this bean.
     */
    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * The bean getter for field isnofixedterm follows the "is" + capitalized name pattern. It
     * yields the bean property "isnofixedterm" and defaults to false.
     */
    public boolean isIsnofixedterm() {
        return isnofixedterm;
    }

    public void setIsnofixedterm(boolean isnofixedterm) {
        this.isnofixedterm = isnofixedterm;
    }

    public String getOtherInfo() {
        return otherInfo;
    }

    public void setOtherInfo(String otherInfo) {
        this.otherInfo = otherInfo;
    }
}
