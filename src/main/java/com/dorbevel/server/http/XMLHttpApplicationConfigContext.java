/*
 * Lazily builds and caches the configuration descriptor for one web application. getConfiguration
 * creates an HttpApplicationDescriptor on first use and keeps it in config until flushConfig
 * clears it or setConfiguration replaces it; the parent context's configuration is resolved first
 * so it can be passed into the new descriptor. A null path gives a bare descriptor, a path ending
 * in ".xml" is parsed as a single descriptor file, and any other path is opened as an application
 * directory or packaged context, checked, given a deployment context and deployed. URL, I/O and
 * naming failures are all rethrown as InstantiationException.
 */
package com.dorbevel.server.http;

import com.dorbevel.naming.ContextUtils;
import com.dorbevel.naming.file.FileContext;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.deployment.EnterpriseArchive;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.util.ConfigUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.naming.Context;
import javax.naming.NamingException;

public class XMLHttpApplicationConfigContext implements HttpApplicationConfigContext {
  protected EnterpriseArchive archive;
  protected String shortName;
  protected String path;
  protected HttpApplicationConfigContext parent;
  protected String root;
  protected UserManager parentUserManager;
  protected long maxInactivityTime;
  protected HttpApplicationConfig config;
  protected boolean preload;
  protected boolean shared;

  public XMLHttpApplicationConfigContext(EnterpriseArchive arc, String _name, URL _context, String _configFile, HttpApplicationConfigContext _parent, String _siteroot, UserManager _parentUserManager, long _maxInactivityTime, boolean preload, boolean shared) {
    this.archive = arc;
    this.shortName = _name;
    this.path = _configFile;
    this.parent = _parent;
    this.setRoot(_siteroot);
    this.parentUserManager = _parentUserManager;
    this.maxInactivityTime = _maxInactivityTime;
    this.preload = preload;
    this.shared = shared;
  }

  /**
   * Drops one trailing slash, so "/site/" is stored as "/site" and "//" as "/"; a null argument
   * clears the root.
   */
  public void setRoot(String theRoot) {
    if(theRoot == null) {
      this.root = null;
    } else {
      if(theRoot.endsWith("/")) {
        theRoot = theRoot.substring(0, theRoot.length() - 1);
      }

      this.root = theRoot;
    }
  }

  public long getMaxInactivityTime() {
      return this.maxInactivityTime;
  }

  public String getRoot() {
    return this.root;
  }

  public boolean preload() {
    return this.preload;
  }

  /**
   * With withInit false this only reports what is cached and never starts a load, e.g. config null
   * and withInit false gives null; otherwise it delegates to getConfiguration().
   */
  public HttpApplicationConfig getConfiguration(boolean withInit) throws InstantiationException {
    return this.config == null && !withInit?null:this.getConfiguration();
  }

  public HttpApplicationConfig getConfiguration() throws InstantiationException {
    if(this.config != null) {
      return this.config;
    } else {
      // The parent's configuration is built recursively in both branches, so a parent that fails
      // to load makes this call fail as well.
      if(this.path == null) {
        // This descriptor is cached without any init call, so it holds only what its constructor
        // sets up.
        this.config = new HttpApplicationDescriptor(this.archive, this.shortName, this.parent == null?null:(HttpApplicationDescriptor)this.parent.getConfiguration(), this.parentUserManager, false);
        return this.config;
      }

      HttpApplicationDescriptor cfg = new HttpApplicationDescriptor(this.archive, this.shortName, this.parent == null?null:(HttpApplicationDescriptor)this.parent.getConfiguration(), this.getParentUserManager(), false);

      // Whether the archive exposes a context, and what kind, decides below how the relative path
      // is resolved.
      Context docReaderContext = this.archive == null?null:this.archive.getContext();

      try {
        if(this.path.endsWith(".xml")) {
          // The path is resolved relative to the archive's URL and parsed as a descriptor; this
          // branch runs no deployment step.
          URL url = ConfigUtils.getURL(this.archive.getURL(), this.path);

          try {
            cfg.init(url);
          } catch (InstantiationException e) {
            throw new InstantiationException("Error parsing " + url + ": " + e.getMessage());
          }
        } else {
          Context context;
          // Three resolutions: with no archive context the path is taken relative to the archive
          // URL, with a file context relative to that directory's URL, and otherwise it is looked
          // up inside the archive's context.
          if(docReaderContext == null) {
            context = ContextUtils.getContext(ConfigUtils.getURL(this.archive.getURL(), this.path), false);
          } else if(docReaderContext instanceof FileContext) {
            context = ContextUtils.getContext(ConfigUtils.getURL(((FileContext)docReaderContext).getFile().toURL(), this.path), false);
          } else {
            context = ContextUtils.getContext(docReaderContext, this.path, false);
          }

          cfg.setPackaged(true);
          cfg.setContext(context);
          // dirFile is null when the context is not backed by a file, in which case the existence
          // check and the URL update are skipped.
          File dirFile = ContextUtils.getFile(cfg.getContext(), false);
          if(dirFile != null && !dirFile.exists()) {
            // The canonical path is preferred in the message; if computing it throws, the plain
            // path is used instead.
            try {
              throw new InstantiationException("Error finding web-app \'" + this.shortName + "\' at " + dirFile.getCanonicalPath() + ": No such file or directory");
            } catch (IOException e) {
              throw new InstantiationException("Error finding web-app \'" + this.shortName + "\' at " + dirFile.getPath() + ": No such file or directory");
            }
          }

          cfg.setPackaged(true);
          // Only a directory supplies the descriptor URL; a packaged file leaves the URL
          // untouched.
          if(dirFile != null && dirFile.isDirectory()) {
            cfg.setURL(dirFile.toURL());
          }

          // Each application gets a subcontext named after shortName, looked up first and created
          // only when the lookup fails; without a shortName no deployment context is set.
          if(this.archive != null && this.archive.isSeparateDeploymentContext()) {
            Context dc = this.archive == null?null:this.archive.getDeploymentContext();
            if(this.shortName != null) {
              if(dc != null) {
                try {
                  dc = (Context)dc.lookup(this.shortName);
                } catch (NamingException e) {
                  try {
                    dc = dc.createSubcontext(this.shortName);
                  } catch (NamingException ne) {
                    throw new InstantiationException("Error creating deployment directory: " + ne.getMessage());
                  }
                }
              }
            } else {
              dc = null;
            }

            if(dc != null) {
              cfg.setDeploymentContext(dc);
            }
          }

          try {
            // init reads the descriptor and must come before deployAndInit; either failure is
            // rethrown with the application name and context attached.
            cfg.init();
            cfg.deployAndInit();
          } catch (InstantiationException e) {
            throw new InstantiationException("Error loading web-app \'" + this.shortName + "\' at " + cfg.getContext() + ": " + e.getMessage());
          }
        }

        // The result is cached only after every step succeeded, so a failed load leaves config
        // null and the next call tries again.
        this.config = cfg;
        return cfg;
      } catch (MalformedURLException e) {
        throw new InstantiationException("Invalid URL: "+ this.path + " (" + e.getMessage() + ")");
      } catch (IOException e) {
        throw new InstantiationException("Could not read web-app config file at "+ this.path + ": " + e.getMessage());
      } catch (NamingException e) {
        throw new InstantiationException("Could not read web-app config file at "+ this.path + ": " + e.getMessage());
      }
    }
  }

  /**
   * After this the next getConfiguration call rebuilds the descriptor from the path.
   */
  public void flushConfig() {
    this.config = null;
  }

  public void setConfiguration(HttpApplicationConfig _serverConfig) {
    this.config = _serverConfig;
  }

  protected UserManager getParentUserManager() throws InstantiationException {
    if(this.parentUserManager != null) {
      return this.parentUserManager;
    } else {
      return null;
    }
  }

  /**
   * Never starts a load; returns null until a configuration has been built or set.
   */
  public HttpApplicationConfig getConfigurationIfActive() {
    return this.config;
  }

  public static final void debugPrint(String _msg) {
  }
}
