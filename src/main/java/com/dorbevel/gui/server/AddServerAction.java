/*
 * Asks for a server URL, user and password, connects, and on success wraps the connection in a
 * Host that it adds to the console's first document. That document is cast to
 * ServiceConsoleDocumentFrame, so the console must have added one first. A failed connection is
 * shown in an error dialog and nothing is added.
 */
package com.dorbevel.gui.server;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.naming.NamingException;
import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Connects the console to a server: asks for the URL (unless given), the user and the password,
 * and adds the server to the console's first document when the connection succeeds.
 */
public class AddServerAction
  extends AbstractAction
{
  private ServiceConsole console;
  private String url;

  public AddServerAction( ServiceConsole console, String name )
  {
    // With no URL, the dialog starts from the local default URL.
    this( console, name, null );
  }

  public AddServerAction( ServiceConsole console, String name, String url )
  {
    super( name );
    this.console = console;
    this.url = url;
  }

  public void actionPerformed( ActionEvent e )
  {
    JTextField urlField = new JTextField( url == null ? "ormi://localhost/" : url );
    JTextField userField = new JTextField( "admin" );
    JPasswordField passwordField = new JPasswordField();
    JPanel panel = new JPanel( new GridLayout( 0, 1 ) );

    panel.add( new JLabel( "Server URL" ) );
    panel.add( urlField );
    panel.add( new JLabel( "User" ) );
    panel.add( userField );
    panel.add( new JLabel( "Password" ) );
    panel.add( passwordField );
    // Cancel, or closing the dialog, leaves without connecting.
    if( JOptionPane.showConfirmDialog( console, panel, "Add Server", JOptionPane.OK_CANCEL_OPTION ) != JOptionPane.OK_OPTION )
    {
      return;
    }
    try
    {
      // The interactor's constructor does the connecting and the administrator lookup, so a
      // NamingException from either lands in the catch below before any host is added; the
      // password characters become a String here.
      ApplicationServerInteractor interactor = new ApplicationServerInteractor( urlField.getText(), userField.getText(),
                                                                                new String( passwordField.getPassword() ) );
      ( (ServiceConsoleDocumentFrame) console.getFirstDocument() ).addHost( new Host( urlField.getText(), interactor ) );
    }
    catch( NamingException ex )
    {
      JOptionPane.showMessageDialog( console, ex.getMessage(), "Error connecting to " + urlField.getText(), JOptionPane.ERROR_MESSAGE );
    }
  }
}
