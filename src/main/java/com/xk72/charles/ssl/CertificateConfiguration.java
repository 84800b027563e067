/*
 * Serializable record of one certificate: its display name, when it was added, and the alias that
 * locates it either in a file (deprecated) or in the certificate store. XStream writes it under
 * the element name certificate. Equality and hashing use all four fields, so two records match
 * only when name, date and both aliases agree.
 */
package com.xk72.charles.ssl;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Date;

@XStreamAlias("certificate")
public class CertificateConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private Date added;
    private String fileAlias;
    private String storeAlias;
    
    public CertificateConfiguration() {
        // Do nothing
    }
    
    /**
     * Takes the display name from the X.509 subject and records the store alias, leaving fileAlias
     * null. The cast expects the entry to hold an X509Certificate and throws ClassCastException
     * otherwise.
     */
    public CertificateConfiguration(com.xk72.keystore.KeyEntry certificate) {
        this.name = DistinguishedNames.getDisplayName(((X509Certificate)certificate.getCertificate()).getSubjectX500Principal());
        this.added = new Date();
        this.storeAlias = certificate.getKeyAlias();
    }
    
    /**
     * Older form that locates the certificate by file alias and leaves storeAlias null.
     */
    @Deprecated
    public CertificateConfiguration(String name, String alias) {
        this.name = name;
        this.added = new Date();
        this.fileAlias = alias;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getAdded() {
        return added;
    }

    public void setAdded(Date added) {
        this.added = added;
    }
    
    @Deprecated
    public String getFileAlias() {
        return fileAlias;
    }
    
    @Deprecated
    public void setFileAlias(String alias) {
        this.fileAlias = alias;
    }
    
    public String getStoreAlias() {
        return storeAlias;
    }
    
    public void setStoreAlias(String alias) {
        this.storeAlias = alias;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null fields add 0. Because added takes part, two records for the same certificate
        // created in different milliseconds hash differently and are unequal.
        result = prime * result + ((added == null) ? 0 : added.hashCode());
        result = prime * result + ((fileAlias == null) ? 0 : fileAlias.hashCode());
        result = prime * result + ((storeAlias == null) ? 0 : storeAlias.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CertificateConfiguration other = (CertificateConfiguration)obj;
        if (added == null) {
            if (other.added != null)
                return false;
        } else if (!added.equals(other.added))
            return false;
        if (fileAlias == null) {
            if (other.fileAlias != null)
                return false;
        } else if (!fileAlias.equals(other.fileAlias))
            return false;
        if (storeAlias == null) {
            if (other.storeAlias != null)
                return false;
        } else if (!storeAlias.equals(other.storeAlias))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

}
