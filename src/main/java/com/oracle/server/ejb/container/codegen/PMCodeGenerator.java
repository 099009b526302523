/*
 * Wraps source text already written to a StringWriter as a ByteString, named after the
 * descriptor's concrete bean class name. It carries only that text and the local and home flags.
 * generateCode and the home and bean generator accessors all throw RuntimeException, so callers
 * can use it only to read the name and the source and then reset it.
 */
package com.oracle.server.ejb.container.codegen;

import com.dorbevel.server.ejb.compilation.Compilation;
import com.dorbevel.util.ByteString;
import com.oracle.server.ejb.container.deployment.ContainerEntityDescriptor;

import java.io.StringWriter;

public class PMCodeGenerator implements CodeGenerator {

  private Compilation comp;
  private ContainerEntityDescriptor ed;
  private ByteString source;
  private boolean local;
  private boolean home = false;
  private boolean debug = false;

  public PMCodeGenerator (Compilation comp, ContainerEntityDescriptor ed, StringWriter sw) {
	this.comp = comp;
	this.ed = ed;
	// The writer is read once, here, so text written to it later never reaches getSource. getBytes
	// with no argument encodes with the platform default charset.
	source = new ByteString (sw.toString ().getBytes ());
  }


  public void setLocal (boolean local) {
	this.local = local;
  }

  public boolean getLocal () {
	return local;
  }

  public void setHome (boolean home) {
	this.home = home;
  }

  public boolean getHome () {
	return home;
  }

  public void setHomeGenerator (CodeGenerator homeGenerator) {
	throwException ();
  }

  public CodeGenerator getHomeGenerator () {
	throwException ();
	return null;
  }

  public void setBeanGenerator (CodeGenerator beanGenerator) {
	throwException ();
  }

  public CodeGenerator getBeanGenerator () {
	throwException ();
	return null;
  }

  private void throwException () {
	throw new RuntimeException ("Can not call this method on MethodGenerator ...");
  }

  public void generateCode () {
	throw new RuntimeException ("generateCode() is called on the PMGenerator");
  }

  public String getName () {
	return ed.getConcreteBeanClassName ();
  }
  public ByteString getSource () {
	if (debug)
	  System.out.println("Source for concrete bean sub class\n####\n" 
						 + source + "\n#####\n");
	return source;
  }

  public void cleanSource () {
	// Clears the held text in place, so a ByteString returned earlier by getSource is emptied as
	// well.
	if (source != null) {
	  source.reset ();
	}
  }
}
