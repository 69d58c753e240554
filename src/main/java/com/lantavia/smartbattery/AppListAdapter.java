/*
 * Backs a checkable list of AppEntry rows, each with an icon, a label and a checkbox that marks
 * its package as ignored. loadItems swaps in new rows under a lock. It then sets their checked
 * state from the mode or from the stored ignore list, and rebuilds or extends ignoredPackages.
 * getView draws each row through a cached ViewHolder and gives its checkbox an
 * IgnoreClickListener, which edits ignoredPackages directly. So that list is shared by the
 * adapter, the listeners and any caller of getIgnoredPackages. An empty load leaves one
 * placeholder entry, which getView shows as the loading view when its label is null.
 */
package com.lantavia.smartbattery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantavia.smartbattery.core.AppEntry;

import settings.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends BaseAdapter {
   private Context context;
   private List items;
   /**
    * Only loadItems synchronizes on this; the other methods read items without it.
    */
   private final Object lock;
   /**
    * Package names of the checked rows. It is package-private because IgnoreClickListener adds and
    * removes names here directly.
    */
   List ignoredPackages;
   /**
    * Selects which preference key loadItems reads in its stored-list mode; only 4 maps to a key,
    * and any other value checks nothing.
    */
   private int listMode;

   public AppListAdapter( Context ctx, int listMode ) {
      this.lock = new Object();
      this.listMode = 0;
      this.context = ctx;
      this.items = new ArrayList();
      this.items.clear();
      this.ignoredPackages = new ArrayList();
      this.ignoredPackages.clear();
      this.listMode = listMode;
   }

   public int getCount() {
      return this.items.size();
   }

   public Object getItem( int position ) {
      // Positions past the end give null instead of throwing; a negative position still reaches
      // List.get.
      return position < this.items.size() ? this.items.get( position ) : null;
   }

   public long getItemId( int position ) {
      // The row id is the entry's hashCode, or 0 when the position is out of range.
      return position < this.items.size() ? (long) ( (AppEntry) this.items.get( position ) ).hashCode() : 0L;
   }

   public View getView( int position, View convert, ViewGroup parent ) {
      View v = convert;
      ViewHolder holder;
      // Child views are looked up once, when a row is inflated; a recycled row gets its holder
      // back from the view tag.
      if( convert == null ) {
         v = LayoutInflater.from( this.context ).inflate( R.layout.applist_item, parent, false );
         holder = new ViewHolder( this );
         holder.contentView = v.findViewById( R.id.taskItem );
         holder.loadingView = v.findViewById( R.id.taskLoading );
         holder.title = (TextView) v.findViewById( R.id.appTitle );
         holder.icon = (ImageView) v.findViewById( R.id.listIcon );
         holder.checkBox = (CheckBox) v.findViewById( R.id.checkToIgnore );
         v.setTag( holder );
      } else {
         holder = (ViewHolder) convert.getTag();
      }

      if( this.items.size() > position ) {
         AppEntry item = (AppEntry) this.items.get( position );
         // The loading view appears only when the list holds exactly one entry and that entry has
         // no label, which is the placeholder case; a single real app with a label is drawn
         // normally.
         if( item.getLabel() == null && this.items.size() == 1 ) {
            holder.contentView.setVisibility( View.GONE );
            holder.loadingView.setVisibility( View.VISIBLE );
         } else {
            holder.contentView.setVisibility( View.VISIBLE );
            holder.loadingView.setVisibility( View.GONE );
            if( item.getIcon() != null ) {
               holder.icon.setImageDrawable( item.getIcon() );
            } else {
               holder.icon.setImageDrawable( null );
            }

            holder.title.setText( item.getLabel() );
            // The title is disabled on every bind, whatever the checked state; only a click
            // through IgnoreClickListener enables it.
            holder.title.setEnabled( false );
            holder.checkBox.setVisibility( View.VISIBLE );
            // A new listener is made on every bind, bound to this row's current item and holder,
            // so a recycled row acts on the entry it now shows.
            holder.checkBox.setOnClickListener( new IgnoreClickListener( this, item, holder ) );
            // Setting the checked state in code does not fire the click listener, so binding a row
            // never changes ignoredPackages.
            holder.checkBox.setChecked( item.isChecked() );
         }
      }

      return v;
   }

   /**
    * Mode 0 unchecks all items, mode 1 checks all items, any other mode checks
    * the items stored in the ignore list.
    */
   public boolean loadItems( List newitems, PreferenceStore settings, int mode ) {
      try {
         // The result is true after a non-empty load, and false for empty input or any exception;
         // in the exception case items may already have been cleared.
         synchronized( this.lock ) {
            this.items.clear();
            if( !newitems.isEmpty() ) {

               this.items.addAll( newitems );
               if( mode != 0 && mode != 1 ) {
                  String key = "";

                  switch( this.listMode ) {
                     case 0:
                        key = "";
                        break;
                     case 4:
                        key = "smart.apps.ignore.list";
                        break;
                  }
                  // For example, with listMode 0 the key stays empty, itemsValue stays empty, and
                  // nothing gets checked.
                  String itemsValue = "";
                  if( !key.equals( "" ) ) {
                     itemsValue = settings.getString( key );
                  }

                  // The stored value is split on '|', so "com.a|com.b" gives two names. Values of
                  // three characters or fewer are skipped.
                  if( itemsValue.length() > 3 ) {

                          String[] splitItem = itemsValue.split("\\|");
                          for(String anItem : splitItem){
                                  // Each stored name is compared with every row, so every row with
                                  // a matching package is checked.
                                  for ( int row = this.items.size() - 1 ; row >= 0 ; --row) {
                                        // ignoredPackages is not cleared in this branch. A package
                                        // already recorded by an earlier load or click is checked
                                        // but not added again, so duplicates never enter the list.
                                        if (anItem.equals(((AppEntry) this.items.get(row)).getPackageName())) {
                                            ((AppEntry) this.items.get(row)).setChecked( true );
                                            if (!this.ignoredPackages.contains(anItem))
                                                this.ignoredPackages.add(anItem);

                                       }
                                  }
                              }
                      }
               } else {
                  // Modes 0 and 1 rebuild the ignored list from scratch: mode 0 leaves it empty
                  // and mode 1 fills it with every row's package.
                  this.ignoredPackages.clear();

                  for( int row = this.items.size() - 1; row >= 0; --row ) {
                     ( (AppEntry) this.items.get( row ) ).setChecked( mode == 1 );
                     if( mode == 1 ) {
                        this.ignoredPackages.add( ( (AppEntry) this.items.get( row ) ).getPackageName() );
                     }
                  }
               }

               // Only a non-empty load notifies here; the empty branch adds the placeholder
               // without a notify.
               this.notifyDataSetChanged();
               return true;
            } else {
               // an empty entry makes the list show the loading view
               this.items.add( new AppEntry() );
               return false;
            }
         }
      } catch( Exception e ) {
         return false;
      }
   }

   public List getIgnoredPackages() {
      // Returns the adapter's own list, so later checkbox clicks change what the caller holds.
      return this.ignoredPackages;
   }
}
