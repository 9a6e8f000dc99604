/*
 * Shows a list of recorded changes and, once one is picked, its details with undo, overlay and
 * copy actions. All of the data comes from static state in HistoryClient: `page` holds the rows
 * and counts, `selected` chooses between list mode and detail mode, and `status` holds the
 * progress text. The constructor and the row buttons call `HistoryClient.browse` to request a
 * view. The widgets are rebuilt from that state, either when `changed()` is called or after
 * paging. After an undo is sent, `tick` waits until CreativeClient is no longer busy and then
 * requests the record again. Closing first steps back from a record to the list, and only from the
 * list returns to the parent screen.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.network.HistoryNetwork;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

final class HistoryScreen extends class_437
{
	private final class_437 parent;
	/**
	 * Zero-based page of the reversed row list. It is clamped on every rebuild, so it can never
	 * point past the last page.
	 */
	private int page;
	/**
	 * Set when either undo button is pressed, which keeps both undo buttons disabled. It is
	 * cleared by refresh, or by `tick` once CreativeClient stops being busy.
	 */
	private boolean actionSent;

	HistoryScreen( class_437 parent )
	{
		super( text( "title" ) );
		this.parent = parent;
		// Browsing with no record starts the screen in list mode, because `method_25426` treats a
		// null `HistoryClient.selected` as the list view.
		HistoryClient.browse( null );
	}

	static class_2561 text( String key , Object... args )
	{
		// Prefixes every key with "norlavio.history.", so text("record.done") looks up
		// "norlavio.history.record.done", and the remaining arguments fill the translation's
		// placeholders.
		return class_2561.method_43469( "norlavio.history." + key , args );
	}

	void changed()
	{
		// Rebuilds every widget so that enabled states and rows reflect the current HistoryClient
		// data.
		method_41843();
	}

	@Override
	protected void method_25426()
	{
		// Centres a column up to 490 wide, keeping a margin of at least 12. For example, a width
		// of 854 gives left 182 and width 490, while a width of 400 gives left 12 and width 376.
		int left = Math.max( 12 , field_22789 / 2 - 245 );
		int width = field_22789 - left * 2;
		HistoryNetwork.Page pageData = HistoryClient.page;
		if ( HistoryClient.selected == null )
		{
			List<HistoryNetwork.Row> rows = pageData == null ? List.of() : new ArrayList<>( pageData.rows() );
			// Newest records first
			Collections.reverse( rows );
			// Each row takes 27 pixels, and 160 pixels are kept for the header and bottom buttons;
			// there is always at least one row. For example, a height of 480 gives 320 / 27 = 11
			// rows.
			int capacity = Math.max( 1 , ( field_22790 - 160 ) / 27 );
			// Pulls the page back when the list or the window shrinks. With no rows, (0 - 1) /
			// capacity truncates to 0 in Java, so the page becomes 0.
			page = Math.min( page , Math.max( 0 , ( rows.size() - 1 ) / capacity ) );
			// Builds only the current slice; with a capacity of 11, page 1 covers indices 11 to
			// 21.
			for ( int index = page * capacity; index < Math.min( rows.size() , ( page + 1 ) * capacity ); index++ )
			{
				HistoryNetwork.Row row = rows.get( index );
				String when = DateTimeFormatter.ofPattern( "yyyy-MM-dd HH:mm" )
						.withZone( ZoneId.systemDefault() ).format( Instant.ofEpochMilli( row.created() ) );
				// Produces a label such as "time · name · blocks / entities · " followed by the
				// translated "record.<status>" text.
				class_5250 label = class_2561.method_43470(
								when + " · " + row.name() + " · " + row.blocks() + " / " + row.entities() + " · " )
						.method_10852( text( "record." + row.status() ) );
				// Clicking a row requests that record by id, which puts the screen into detail
				// mode.
				method_37063( class_4185.method_46430( label , button -> HistoryClient.browse( row.id() ) )
						.method_46434( left , 55 + ( index - page * capacity ) * 27 , width , 22 ) .method_46431() );
			}
			IconButton previous = method_37063( IconButton.builder( IconButton.Icon.BACK , class_2561
					.method_43470( "<" ) , button -> { page--; method_41843(); } ).bounds( left , field_22790 - 83 ,
					24 , 20 ).build() );
			previous.field_22763 = page > 0;
			IconButton next = method_37063( IconButton.builder( IconButton.Icon.NEXT , class_2561
					.method_43470( ">" ) , button -> { page++; method_41843(); } )
					.bounds( left + 28 , field_22790 - 83 , 24 , 20 ).build() );
			// Next is enabled only while rows remain past this page. For example, with a capacity
			// of 11 and 23 rows, page 1 gives 22 < 23, so Next is enabled.
			next.field_22763 = ( page + 1 ) * capacity < rows.size();
		}
		else
		{
			// The undo buttons need the record to have reached the "inspected" status, not merely
			// to be loaded.
			boolean ready = pageData != null && HistoryClient.status.equals( "inspected" );
			// In detail mode, the first row of the page is the selected record; the value is null
			// when the page is missing or has no rows.
			HistoryNetwork.Row selected = pageData == null || pageData.rows().isEmpty() ? null
					: pageData.rows().get( 0 );
			IconButton all = method_37063( IconButton.builder( IconButton.Icon.UNDO ,
					text( "undo_all" ) , button -> {
						actionSent = true;
						CreativeClient.undo( HistoryClient.selected , false );
					} ).bounds( left , field_22790 - 108 , ( width - 8 ) / 2 , 20 ).build() );
			// A full undo is offered only when there are no conflicts, no rollback is running and
			// no undo has already been sent from this view.
			all.field_22763 = ready && pageData.conflicts() == 0 && !CreativeClient.busy() && !actionSent;
			IconButton partial = method_37063( IconButton.builder( IconButton.Icon.PARTIAL_UNDO ,
					text( "undo_partial" ) , button -> {
						actionSent = true;
						CreativeClient.undo( HistoryClient.selected , true );
					} ).bounds( left + ( width + 8 ) / 2 , field_22790 - 108 , ( width - 8 ) / 2 , 20 )
					.build() );
			// A partial undo is offered only when there are conflicts and at least one block or
			// entity change is still available to revert.
			partial.field_22763 = ready && pageData.conflicts() > 0
					&& pageData.availableBlocks() + pageData.availableEntities() > 0 && !CreativeClient.busy()
					&& !actionSent;
			IconButton overlay = method_37063( IconButton.builder( IconButton.Icon.SHOW ,
					text( "show" ) , button -> {
						// Shows the overlay before cancelling and closing the screen.
						HistoryClient.show( selected );
						HistoryClient.cancel();
						field_22787.method_1507( null );
					} ).bounds( left , field_22790 - 83 , ( width - 8 ) / 2 , 20 ).build() );
			// Overlay display is allowed only while a world is loaded whose dimension id string
			// equals the record's dimension.
			overlay.field_22763 = selected != null && field_22787.field_1687 != null
					&& field_22787.field_1687.method_27983().method_29177().toString()
							.equals( selected.dimension() );
			// Copies one line with id, name and dimension, one line of counts, and one line per
			// example position, all joined by newlines, to the clipboard.
			IconButton copy = method_37063( IconButton.builder( IconButton.Icon.COPY ,
					text( "copy" ) , button -> {
						List<String> lines = new ArrayList<>();
						lines.add( selected.id() + " · "
								+ selected.name() + " · " + selected.dimension() );
						lines.add( "Conflicts: " + pageData.conflicts() + "; available block changes: "
								+ pageData.availableBlocks() + "; available entity groups: "
								+ pageData.availableEntities() );
						for ( class_2338 position : pageData.examples() )
							lines.add( position.method_23854() );
						field_22787.field_1774.method_1455( String.join( "\n" , lines ) );
					} ).bounds( left + ( width + 8 ) / 2 , field_22790 - 83 , ( width - 8 ) / 2 , 20 )
					.build() );
			// The copy action dereferences `selected`, so the button is enabled only when a record
			// row exists.
			copy.field_22763 = selected != null;
		}
		// Refresh clears `actionSent`, which re-enables the undo buttons after they are rebuilt,
		// and requests the current view again.
		method_37063( IconButton.builder( IconButton.Icon.REFRESH , text( "refresh" ) , button -> {
			actionSent = false;
			HistoryClient.browse( HistoryClient.selected );
		} ).bounds( left , field_22790 - 56 , 100 , 20 ).build() );
		// Clearing the overlay calls `method_25419`, so in detail mode it goes back to the list
		// rather than closing the screen.
		IconButton clear = method_37063( IconButton.builder( IconButton.Icon.CLEAR , text( "clear" ) ,
				button -> { HistoryClient.clearOverlay(); method_25419(); } )
				.bounds( left + 106 , field_22790 - 56 , width - 106 , 20 ).build() );
		clear.field_22763 = HistoryClient.showing();
		method_37063( IconButton.builder( IconButton.Icon.BACK , class_2561
				.method_43471( "gui.back" ) , button -> method_25419() )
				.bounds( field_22789 / 2 - 50 , field_22790 - 29 , 100 , 20 ).build() );
	}

	@Override
	public void method_25393()
	{
		HistoryClient.tick();
		if ( actionSent && !CreativeClient.busy() )
		{
			// Reload the record once the rollback has finished
			actionSent = false;
			HistoryClient.browse( HistoryClient.selected );
		}
	}

	@Override
	public void method_25419()
	{
		// From a record, back returns to the list. Only from the list does it cancel and hand
		// control to the parent screen.
		if ( HistoryClient.selected != null )
			HistoryClient.browse( null );
		else
		{
			HistoryClient.cancel();
			field_22787.method_1507( parent );
		}
	}

	@Override
	public boolean method_25421()
	{
		// Does not pause the game while this screen is open.
		return false;
	}

	@Override
	public void method_25394( class_332 graphics , int mouseX , int mouseY , float partialTick )
	{
		method_25420( graphics );
		super.method_25394( graphics , mouseX , mouseY , partialTick );
		graphics.method_27534( field_22793 , field_22785 , field_22789 / 2 , 14 , 0xFFFFFF );
		int left = Math.max( 12 , field_22789 / 2 - 245 );
		int width = field_22789 - left * 2;
		graphics.method_27535( field_22793 , text( "status." + HistoryClient.status ) ,
				left , 35 , 0xFFCF9F );
		HistoryNetwork.Page pageData = HistoryClient.page;
		if ( HistoryClient.selected != null && pageData != null && !pageData.rows().isEmpty() )
		{
			HistoryNetwork.Row row = pageData.rows().get( 0 );
			int y = 55;
			// Lays out the detail text as wrapped lines of 11 pixels, starting at y 55.
			for ( class_2561 line : List.of( class_2561.method_43470( row.name() ) ,
					class_2561.method_43470( row.dimension() ) ,
					text( "counts" , row.blocks() , row.undoneBlocks() , row.entities() , row.undoneEntities() ) ,
					text( "available" , pageData.availableBlocks() ,
							pageData.availableEntities() , pageData.conflicts() ) ,
					text( "partial_hint" ) ) )
			{
				for ( class_5481 split : field_22793.method_1728( line , width ) )
				{
					// Stops before height - 119 so the text never reaches the undo buttons at
					// height - 108. For example, a height of 480 stops at 361.
					if ( y >= field_22790 - 119 )
						break;
					graphics.method_35720( field_22793 , split , left , y , 0xDCE6CE );
					y += 11;
				}
			}
		}
		else if ( pageData != null && pageData.rows().isEmpty() && HistoryClient.status.equals( "ready" ) )
			graphics.method_27535( field_22793 , text( "empty" ) , left , 59 , 0xFFFFFF );
		// Shows rollback progress just above the undo buttons while CreativeClient is busy.
		if ( CreativeClient.busy() )
			graphics.method_51440( field_22793 , CreativeClient.status , left ,
					field_22790 - 136 , width , 0xFFCF9F );
	}
}
