/*
 * Wraps an Apache HttpClient cookie so it can pass through Java serialization. writeObject writes
 * the cookie's fields one by one, readObject reads them back in the same order into a new
 * BasicClientCookie, and getCookie returns that rebuilt cookie.
 */
package com.obvefen.net.http;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Makes a Cookie serializable by writing and reading its fields by hand.
 */
public class SerializableCookie implements Serializable {
    private static final long serialVersionUID = 6374381828722046732L;

    // Set by readObject(); once set it is returned instead of the wrapped cookie.
    private transient BasicClientCookie clientCookie;
    /**
     * In a deserialized instance this field is left null, because transient fields are not
     * restored and this class's constructor does not run.
     */
    private final transient Cookie cookie;

    public SerializableCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    public Cookie getCookie() {
        Cookie bestCookie = cookie;
        if (clientCookie != null) {
            bestCookie = clientCookie;
        }
        return bestCookie;
    }

    /**
     * The order of these writes is the stream format: readObject must read name, value, comment,
     * domain, expiry, path, version and secure in this same sequence.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // A deserialized instance writes its rebuilt cookie.
        Cookie cookie = getCookie();
        out.writeObject(cookie.getName());
        out.writeObject(cookie.getValue());
        out.writeObject(cookie.getComment());
        out.writeObject(cookie.getDomain());
        out.writeObject(cookie.getExpiryDate());
        out.writeObject(cookie.getPath());
        out.writeInt(cookie.getVersion());
        out.writeBoolean(cookie.isSecure());
    }

    /**
     * Name and value go to the constructor, and the setters then mirror writeObject's order.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String name = (String) in.readObject();
        String value = (String) in.readObject();
        clientCookie = new BasicClientCookie(name, value);
        clientCookie.setComment((String) in.readObject());
        clientCookie.setDomain((String) in.readObject());
        clientCookie.setExpiryDate((Date) in.readObject());
        clientCookie.setPath((String) in.readObject());
        clientCookie.setVersion(in.readInt());
        clientCookie.setSecure(in.readBoolean());
    }
}
