package org.cyvino.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An integration with a remote EasyTime: its base URL and token. Fields bind directly, like the
 * other models.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Integration {

    private String baseUrl;

    private String token;

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
