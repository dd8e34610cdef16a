/*
 * Builds an XMPP IQ of type SET whose child is a session element in a fixed namespace, used to ask
 * for a session for an address or to close one. Constructors and setters only fill fields, and
 * getChildElementXML turns them into XML when the packet is sent. The mode string picks the
 * payload, an optional id goes on the opening tag, and an attached error is appended just before
 * the closing tag.
 */
package com.motorola.blur.service.blur.xmpp;

import org.jivesoftware.smack.packet.Addr;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;

public class MotoSession extends IQ
{

    private String namespace = null;
    private String id = null;
    private String mode = null;
    private Addr addr;

    public MotoSession()
    {
        namespace = "urn:xmpp:motorola:motodata-session";
        setType(IQ.Type.SET);
    }
    
    public MotoSession(Addr addr, String mode)
    {
        namespace = "urn:xmpp:motorola:motodata-session";
        setType(IQ.Type.SET);
        this.addr = addr;
        this.mode = mode;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setMode(String mode)
    {
        this.mode = mode;
    }

    public void setNamespace(String xmlns)
    {
        this.namespace = xmlns;
    }

    public String getId()
    {
        return id;
    }

    public String getMode()
    {
        return mode;
    }

    public String getNamespace()
    {
        return namespace;
    }

    public void setAddr(Addr addr)
    {
        this.addr = addr;
    }

    public Addr getAddr()
    {
        return addr;
    }

    @Override
    public String getChildElementXML()
    {
        StringBuilder buf = new StringBuilder();
        buf.append("<session ");
        buf.append("xmlns=\"").append(StringUtils.escapeForXML(namespace)).append("\"");
        if (getId() != null)
        {
            buf.append(" id=\"").append(StringUtils.escapeForXML(id)).append("\">");
        }
        else
        {
            buf.append(">");
        }
        // mode must be non-null by the time the packet is serialized, so the no-argument
        // constructor needs a later setMode call. Any value other than create or close produces a
        // session element with no payload.
        if (mode.equals("create"))
        {
            buf.append("<create>");
            // In create mode addr must be set; its string form is escaped and becomes the text of
            // the create element.
            buf.append(StringUtils.escapeForXML(addr.toString())).append("</create>");
        }
        else if (mode.equals("close"))
        {
            buf.append("<close/>");
        }

        XMPPError error = getError();
        if (error != null)
        {
            buf.append(error.toXML());
        }
        buf.append("</session>");
        return buf.toString();
    }
}
