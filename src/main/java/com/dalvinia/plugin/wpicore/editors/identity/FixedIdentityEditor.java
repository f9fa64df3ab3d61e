package com.dalvinia.plugin.wpicore.editors.identity;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.swt.SwtUtils;
import com.dalvinia.swt.events.TextSelector;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * GUI for editing {@link FixedIdentity Fixed Identities}. You can also use this
 * editor to show an Identity in a read-only state; the {@link Identity Identity}
 * interface is used to determine the identity that is displayed. Identities
 * shown in this manner show the Source from which each field is derived.
 */
public class FixedIdentityEditor
{
   /**
    * Starts editable. showReadOnly() and setIdentity() switch the mode.
    */
   private boolean _read_only = false;
   private final Composite _control;
   private final Text _username;
   private final Text _domain;
   private final Text _password;
   /**
    * The workstation has no field of its own. It is carried from setIdentity() into getIdentity()
    * and reset by clear() and showReadOnly().
    */
   private String _last_workstation = null;


   public FixedIdentityEditor( Composite parent, String name )
   {
      // Without a name a plain composite is used; otherwise a titled group
      if( name == null )
         _control = new Composite( parent, SWT.NONE );
      else
      {
         Group grp = new Group( parent, SWT.NONE );
         grp.setText( name );
         _control = grp;
      }

      _control.setLayout( new GridLayout( 2, false ) );

      // Each prompt adds a label and then an entry, so in the two-column grid every prompt fills
      // one row.
      _username = createPrompt( "Username", SWT.NONE );
      _domain = createPrompt( "Domain", SWT.NONE );
      _password = createPrompt( "Password", SWT.PASSWORD );
   }

   public Control getControl( )
   {
      return _control;
   }

   /**
    * Toggle the active/inactive state of this editor.
    * 
    * @param enabled
    *           True to enable the fields, false to disable
    */
   public void setEnabled( boolean enabled )
   {
      SwtUtils.setEnabledRecursive( _control, enabled );
   }

   private Label createLabel( String lbl )
   {
      Label label = new Label( _control, SWT.NONE );
      label.setText( TextFactory.getText( lbl ) );
      label.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, false, false ) );
      return label;
   }

   private Text createTextEntry( int style )
   {
      Text entry = new Text( _control, SWT.BORDER | style );
      entry.setLayoutData( new GridData( SWT.FILL, SWT.CENTER, true, false ) );
      return entry;
   }

   private Text createPrompt( String lbl, int style )
   {
      createLabel( lbl );
      return createTextEntry( style );
   }

   /**
    * Construct a fixed identity which encapsulates the current values. This may
    * derive the workstation from a prior call to setIdentity(). If and only if
    * all fields are blank, will this method return null.
    * 
    * @return A fixed identity, or null
    */
   public FixedIdentity getIdentity( )
   {
      // Throws IllegalStateException while showing a read-only identity.
      checkNotReadOnly();
      String username = _username.getText();
      String domain = _domain.getText();
      String password = _password.getText();
      // String lengths are never negative, so the OR is zero only when all three are zero. For
      // example, 0|0|3 is 3, which still builds an identity.
      if( ( username.length() | domain.length() | password.length() ) == 0 )
         return null;
      return new FixedIdentity( username, password, domain, _last_workstation );
   }

   private void checkNotReadOnly( )
   {
      if( _read_only )
         throw new IllegalStateException( "read-only" );
   }

   public void clear( )
   {
      _username.setText( "" );
      _domain.setText( "" );
      _password.setText( "" );
      // Resetting the workstation keeps a later getIdentity() from reusing one left by an earlier
      // setIdentity().
      _last_workstation = null;
   }

   /**
    * Show an identity in read-only mode (see class description for information)
    * 
    * @param id
    */
   public void showReadOnly( Identity id )
   {
      if( id != null )
      {
         setField( _username, id.getUsernameSource() );
         setField( _domain, id.getDomainSource() );
         setField( _password, id.getPasswordSource() );
         // The read-only display shows data sources only, so no workstation is kept.
         _last_workstation = null;
      }
      else
      {
         clear();
      }
      
      // Fields are filled first and the mode is switched afterward, so the text is set even when
      // the editor was already read-only.
      setReadOnly( true );
   }

   public void setIdentity( FixedIdentity id )
   {
      if( id != null )
      {
         setField( _username, id.getUsername() );
         setField( _domain, id.getDomain() );
         setField( _password, id.getPassword() );
         _last_workstation = id.getWorkstation();
      }
      else
      {
         clear();
      }
      setReadOnly( false );
   }

   public void clearPassword( )
   {
      // Like getIdentity(), this is refused in read-only mode.
      checkNotReadOnly();
      _password.setText( "" );
   }

   private void setField( Text txt, DataSource value )
   {
      final String str;
      // A missing source is displayed as a blank field.
      if( value == null )
         str = "";
      else
         str = value.toString();
      setField( txt, str );
   }

   private void setField( Text txt, String value )
   {
      if( value == null )
         value = "";
      // The selector is detached while the text is replaced programmatically and attached again
      // afterward.
      TextSelector.detachFrom( txt );
      txt.setText( value );
      TextSelector.attachTo( txt );
   }

   private void setReadOnly( boolean read_only )
   {
      // Does nothing when the mode is unchanged, so repeated calls leave the widgets alone.
      if( read_only == _read_only )
         return;

      _username.setEditable( !read_only );
      _password.setEditable( !read_only );
      _domain.setEditable( !read_only );

      _read_only = read_only;
   }

   /**
    * Every listener is registered on all three entries, so a single listener hears changes from
    * any of them.
    */
   public void addSelectionListener( SelectionListener listener )
   {
      _username.addSelectionListener( listener );
      _password.addSelectionListener( listener );
      _domain.addSelectionListener( listener );
   }

   public void addModifyListener( ModifyListener listener )
   {
      _username.addModifyListener( listener );
      _password.addModifyListener( listener );
      _domain.addModifyListener( listener );
   }

   public void removeModifyListener( ModifyListener listener )
   {
      _username.removeModifyListener( listener );
      _password.removeModifyListener( listener );
      _domain.removeModifyListener( listener );
   }
}
