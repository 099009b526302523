/*
 * Describes a web module, built from a path, from a standard module element with a web child, or
 * from a web-module element with id and path attributes. writeXML emits the standard form, while
 * toString and writeOrionXML emit the single-tag web-module form. An unpacked path, when set,
 * takes the place of the packaged path in getPath and so in a derived name, but writeXML and
 * getPackagedPath keep the original path.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;

public class WebModule extends Module {

    public WebModule(String path) {
        super(path);
    }

    public WebModule(Node parent) throws InstantiationException {
        // super(parent) runs first and the field initialisers run before this body, so contextRoot
        // is already "/" when the web-module branch leaves it unset.
        super(parent);
        if (parent.getNodeName().equals("module")) {
            //standard j2ee module tag
            Node webNode = XMLUtils.getSubnode(parent, "web");
            if (webNode == null) {
                throw new InstantiationException("No <web> tag found in <module> tag");
            }
            // The id may be missing in this form; getName then derives a name from the path.
            name = XMLUtils.getNodeAttribute(webNode, "id");
            path = XMLUtils.getSubnodeValue(webNode, "web-uri");
            if (path == null) {
                throw new InstantiationException("Missing <web-uri> tag in <web> tag");
            }
            contextRoot = XMLUtils.getSubnodeValue(webNode, "context-root");
            if (contextRoot == null) {
                contextRoot = "/";
            }
        } else {
            name = XMLUtils.getNodeAttribute(parent, "id");
            if (name == null) {
                throw new InstantiationException("Missing 'id' attribute in <web-module> tag");
            }
            path = XMLUtils.getNodeAttribute(parent, "path");
            if (path == null) {
                throw new InstantiationException("Missing 'path' attribute in <web-module> tag");
            }
        }
    }

    public String getContextRoot() {
        return contextRoot;
    }

    public void setContextRoot(String root) {
        contextRoot = root;
    }

    /**
     * Without an id the name comes from getPath: "shop.war" gives "shop", and an unpacked path
     * such as "/tmp/shop" is returned as it is.
     */
    public String getName() {
        if(name == null)
        {
            String name = getPath();
            if(name.endsWith(".war")) {
                name = name.substring(0, name.lastIndexOf("."));
            }
            return name;

        }
        else
        {
            return name;
        }
    }

    public String toString() {
        return "<web-module id=\"" + com.dorbevel.xml.XMLUtils.encode(getName()) +
                "\" path=\"" + com.dorbevel.xml.XMLUtils.encode(path) + "\" />";
    }

    public void writeOrionXML(PrintWriter out, String indention) {
        out.println(indention + this);
    }

    /**
     * The unpacked directory wins once setUnpackedPath has been called; otherwise the path comes
     * from Module.
     */
    public String getPath() {
        if (unpackedPath != null)
            return unpackedPath;
        else
            return super.getPath();
    }

    public void setUnpackedPath(String path) {
        unpackedPath = path;
    }

    /**
     * Uses the packaged path field, not getPath, so the written descriptor still names the archive
     * after unpacking.
     */
    public void writeXML(PrintWriter out, String indention) {
        out.println(indention + "<module>");
        out.println(indention + "\t" + "<web>");
        out.println(indention + "\t\t" + "<web-uri>" + com.dorbevel.xml.XMLUtils.encode(path) + "</web-uri>");
        out.println(indention + "\t\t" + "<context-root>" + com.dorbevel.xml.XMLUtils.encode(contextRoot) + "</context-root>");
        out.println(indention + "\t" + "</web>");
        out.println(indention + "</module>");
    }

    public String getPackagedPath() {
        return path;
    }

    protected String name;
    protected String unpackedPath;
    protected String contextRoot = "/";

}
