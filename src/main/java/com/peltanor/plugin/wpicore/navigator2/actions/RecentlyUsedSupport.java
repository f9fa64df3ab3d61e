/*
 * Keeps ordered lists of repository paths, each persisted as a serialized String array in its own
 * preferences file; the private constructor limits it to two shared instances, one for recently
 * used and one for currently open repositories. Each list change reloads the list from disk, edits
 * it and writes it back. justOpened and justClosed move a path between the two lists, and fillMenu
 * and createMenu turn a list into menu items built from OpenRepositoryFileAction.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.util.SerializationUtils;
import com.dalvinia.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;

/**
 * Maintains the persisted list of recently used load test
 *  repositories.  This list is stored in the preferences file
 *  location.
 */
public class RecentlyUsedSupport {
  
  /**
   * Group id that fillMenu appends into; the target menu must already contain this marker, and
   * createMenu adds it.
   */
  public static final String MB_RECENTLY_USED = "recently_used";
  public static final String MB_RECENTLY_USED_END = "recently_used_end";

  /**
   * File name under the preferences location, such as recently_used.jso.
   */
  private final String _file_name;

  private RecentlyUsedSupport( String file_name ) {
    _file_name = file_name;
  }

  public synchronized List< String > getList() {
    String recently_used = SystemProperties.getPreferencesFile( _file_name );

    // TODO add code to cache and only reload if .jso has changed
    try {
      // Content that is not a String array fails the cast and falls into the generic catch, which
      // yields an empty list.
      String[] persisted =
        ( String[] ) SerializationUtils.deserialize( 
          new File( recently_used ), 
          ClassLoader.getSystemClassLoader() );
      
      // Copied into an ArrayList so callers can add and remove entries; Arrays.asList alone is
      // fixed-size.
      return new ArrayList< String >(
               Arrays.asList( persisted ) );
    }
    catch( FileNotFoundException e ) {
      /*
       * This is likely not an error, we just haven't saved it yet.
       */
      Debug.log.out( 
        "RecentlyUsedSupport - file not found, " +
        "first time running Load Tester?" );
    }
    catch( Exception e ) {
      Debug.log.out( 
        "Couldn't read recently used file list - ", e );
    }

    // Every read failure ends here, so callers get a mutable, possibly empty list and never null.
    return new ArrayList< String >();
  }

  public synchronized void setList( List< String > recently_used ) {
    String recently_used_file =
      SystemProperties.getPreferencesFile( _file_name );

    try {
      String[] persist =
        recently_used.
          toArray( StringUtils.EMPTY_STRING_ARRAY );
      
      SerializationUtils.serializeToFile( 
        persist, new File( recently_used_file ) );
    }
    catch( Exception e ) {
      // Write failures are only logged, and the previous file stays in place.
      Debug.log.out( "Couldn't write recently used file list - ", e );
    }
  }

  public synchronized void addPath( String new_recently_used ) {
    List< String > recently_used = getList();

    // Removing before inserting moves a duplicate to the front: [A, B, C] with B added becomes [B,
    // A, C].
    recently_used.remove( new_recently_used );
    recently_used.add( 0, new_recently_used );

    // n counts from 1 and the check runs after the increment, so the tenth and later entries are
    // dropped and at most nine remain; an entry whose file no longer exists is dropped too, even
    // the path just added.
    int n = 0;
    for( Iterator< String > i =
           recently_used.iterator();
         i.hasNext(); ) {
      n++;
      
      String recent = i.next();

      /*
       * Prohibit paths which don't exist and cap
       *  the length of the list somewhere.
       */
      if( new File( recent ).exists() == false ||
          n >= 10 ) {
        i.remove();
      }
    }

    setList( recently_used );
  }
  
  /**
   * Removes the requested path from the recently used list.
   *  This can be used to remove paths that we know are stale.
   */
  public synchronized void removePath( String stale_recently_used ) {
    List< String > recently_used = getList();

    recently_used.remove( stale_recently_used );

    setList( recently_used );
  }
  
  /**
   * @param limit  The number of items to simultaneously add to
   *         the menu before we stop.  Pass in Integer.MAX_VALUE
   *         if you never want to stop.
   */
  public synchronized void fillMenu( 
                             IContributionManager menu,
                             boolean short_description,
                             int limit ) {
    // The limit is decremented after each append, so 10 yields up to ten items, while 0 or less
    // still adds one item before stopping.
    for( String filepath :
         getList() ) {
      ActionContributionItem item =
        new ActionContributionItem(
          new OpenRepositoryFileAction( filepath, short_description, 16 ) );
      item.setMode( ActionContributionItem.MODE_FORCE_TEXT );

      menu.appendToGroup( MB_RECENTLY_USED, item );
      
      if( --limit <= 0 ) {
        break;
      }
    }
  }
  
  /**
   * Is the indicated top-level menu item one of the
   *  recently used actions?
   */
  public static boolean isRecentlyUsedItem( IContributionItem item ) {
    if( ( item instanceof ActionContributionItem ) == false ) {
      return false;
    }
    
    IAction action = ((ActionContributionItem) item).getAction();
    if( ( action instanceof OpenRepositoryFileAction ) == false ) {
      return false;
    }
    
    OpenRepositoryFileAction open_action = (OpenRepositoryFileAction) action;
    if( open_action.getFilePath() == null ) {
      return false;
    }
    
    return true;
  }
  
  public MenuManager createMenu() {
    MenuManager menu = new MenuManager( TextFactory.getText( "Recently_Used" ) );
    // Items are cleared on every show, so the listener re-adds the marker and reloads the entries
    // from disk each time.
    menu.setRemoveAllWhenShown( true );

    menu.addMenuListener( new IMenuListener() {
      @Override
      public void menuAboutToShow( IMenuManager manager ) {
        manager.add( new GroupMarker( MB_RECENTLY_USED ) );
        
        fillMenu( manager, false, 10 );
      }
    });
    
    return menu;
  }
  
  /**
   * Created lazily under the class lock, giving one shared instance per list file.
   */
  public static synchronized RecentlyUsedSupport getRecentlyUsedInstance() {
    if( _recently_used == null ) {
      _recently_used = new RecentlyUsedSupport( "recently_used.jso" );
    }
    
    return _recently_used;
  }
  
  public static synchronized RecentlyUsedSupport getCurrentlyUsedInstance() {
    if( _currently_used == null ) {
      _currently_used = new RecentlyUsedSupport( "currently_used.jso" );
    }
    
    return _currently_used;
  }
  
  private static RecentlyUsedSupport _recently_used = null;
  private static RecentlyUsedSupport _currently_used = null;
  
  /**
   * On open a path moves from the recently-used list to the currently-used one, and on close it
   * moves back.
   */
  public static void justOpened( String filePath ) {
    getCurrentlyUsedInstance().addPath( filePath );
    getRecentlyUsedInstance().removePath( filePath );
  }
  
  /**
   * Because addPath drops missing files, a closed repository whose file was deleted never reaches
   * the recently-used list.
   */
  public static void justClosed( String filePath ) {
    getCurrentlyUsedInstance().removePath( filePath );
    getRecentlyUsedInstance().addPath( filePath );
  }
}
