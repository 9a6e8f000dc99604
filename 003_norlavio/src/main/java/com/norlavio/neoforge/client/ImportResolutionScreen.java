/*
 * Asks the player how to resolve an import failure and passes the resulting ImportChoices to the
 * `apply` consumer. `supports` decides which failures the screen can handle. A "multiple_palettes"
 * problem lists one button per palette. Every other supported problem shows a searchable, paged
 * list of blocks plus a manual option, and each choice is recorded against the identifier from
 * `missing()`. `page` and `search` are fields, so they survive every widget rebuild, and back
 * returns to the parent without calling `apply`.
 */
package com.norlavio.neoforge.client;

import com.norlavio.neoforge.schematic.ImportChoices;
import com.norlavio.neoforge.schematic.ImportException;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7923;

final class ImportResolutionScreen extends class_437
{
	private final class_437 parent;
	private final ImportException problem;
	private final ImportChoices choices;
	private final Consumer<ImportChoices> apply;
	private class_2561 error = class_2561.method_43473();
	private int page;
	private String search = "";

	ImportResolutionScreen( class_437 parent , ImportException problem , ImportChoices choices ,
			Consumer<ImportChoices> apply )
	{
		super( text( "title" ) );
		this.parent = parent;
		this.problem = problem;
		this.choices = choices;
		this.apply = apply;
	}

	static boolean supports( ImportException problem )
	{
		// The message must equal "norlavio.import.<key>" exactly for one of the five listed keys.
		return Set.of( "multiple_palettes" , "unknown_block" , "unknown_property" , "invalid_property" ,
				"legacy_mapping" ).stream().anyMatch( key -> problem.getMessage()
				.equals( "norlavio.import." + key ) );
	}

	private static class_2561 text( String key , Object... arguments )
	{
		return class_2561.method_43469( "norlavio.resolve." + key , arguments );
	}

	private boolean palettes()
	{
		return problem.getMessage().endsWith( "multiple_palettes" );
	}

	private class_2960 missing()
	{
		// Gives the identifier that is being resolved. For a legacy mapping, argument 2 is the
		// mapped id, and "?" means there is no mapping. In that case an id is built from arguments
		// 0 and 1; for example, 12 and 3 give "legacy:block_12_meta_3".
		Object[] arguments = problem.arguments();
		if ( problem.getMessage().endsWith( "legacy_mapping" ) )
		{
			String mapping = arguments[ 2 ].toString();
			return new class_2960( mapping.equals( "?" ) ? "legacy:block_" + arguments[ 0 ] +
					"_meta_" + arguments[ 1 ] : mapping );
		}
		// For the other problems, argument 0 is the id.
		return new class_2960( arguments[ 0 ].toString() );
	}

	@Override
	protected void method_25426()
	{
		int left = Math.max( 12 , field_22789 / 2 - 220 );
		int width = field_22789 - left * 2;
		// Rows take 24 pixels each, with 205 pixels kept for text and controls; a height of 480
		// gives 11 rows.
		int capacity = Math.max( 1 , ( field_22790 - 205 ) / 24 );
		if ( palettes() )
		{
			// Argument 0 is the palette count. Buttons are labelled from 1, but each passes the
			// 0-based index and keeps the existing block choices.
			int count = ( ( Number ) problem.arguments()[ 0 ] ).intValue();
			for ( int index = page * capacity; index < Math.min( count , ( page + 1 ) * capacity ); index++ )
			{
				int chosen = index;
				method_37063( class_4185.method_46430( text( "palette" , index + 1 ) , button -> apply
						.accept( new ImportChoices( chosen , choices.blocks() ) ) )
						.method_46434( left , 100 + ( index - page * capacity ) * 24 , width , 20 ).method_46431() );
			}
			navigation( left , width , capacity , count );
		}
		else
		{
			class_342 box = method_37063( new class_342( field_22793 , left , 80 , width - 82 , 20 , text( "search" ) ) );
			box.method_47404( text( "search" ) );
			box.method_1852( search );
			// Typing only stores the query. The list is filtered again when the search button
			// rebuilds the widgets, and each rebuild puts the stored query back into the box.
			box.method_1863( value -> search = value );
			method_37063( IconButton.builder( IconButton.Icon.SEARCH ,
					class_2561.method_43471( "norlavio.material.search" ) , button -> {
				page = 0;
				method_41843();
			} ).bounds( left + width - 77 , 80 , 77 , 20 ).build() );
			// Skips blocks whose default state is air. A block matches when its lowercased display
			// name or its registry id contains the lowercased query, and the matches are sorted by
			// id.
			List<class_2248> rows = class_7923.field_41175.method_10220()
					.filter( block -> !block.method_9564().method_26215() &&
							( BlockLabels.name( block ).getString().toLowerCase( Locale.ROOT )
									.contains( search.toLowerCase( Locale.ROOT ) ) ||
									class_7923.field_41175.method_10221( block ).toString().contains(
											search.toLowerCase( Locale.ROOT ) ) ) )
					.sorted( Comparator.comparing( block -> class_7923.field_41175.method_10221( block )
							.toString() ) ).toList();
			// Clamps the page so that a narrower search result still shows a page; with no
			// matches, the page becomes 0.
			page = Math.min( page , Math.max( 0 , ( rows.size() - 1 ) / capacity ) );
			for ( int index = page * capacity; index < Math.min( rows.size() , ( page + 1 ) * capacity );
					index++ )
			{
				class_2248 block = rows.get( index );
				// Records the picked block's id as the replacement for the missing id, without the
				// manual flag.
				method_37063( class_4185.method_46430( BlockLabels.name( block ) , button -> apply.accept(
						choices.choose( missing() , new ImportChoices.Choice(
								class_7923.field_41175.method_10221( block ) , false ) ) ) )
						.method_46434( left , 108 + ( index - page * capacity ) * 24 , width , 20 ).method_46431() );
			}
			navigation( left , width , capacity , rows.size() );
			// The manual option records no block, with the flag set.
			method_37063( class_4185.method_46430( text( "manual" ) , button -> apply.accept(
					choices.choose( missing() , new ImportChoices.Choice( null , true ) ) ) )
					.method_46434( left , field_22790 - 58 , width , 20 ).method_46431() );
		}
		method_37063( IconButton.builder( IconButton.Icon.BACK ,
				class_2561.method_43471( "gui.back" ) , button -> method_25419() )
				.bounds( field_22789 / 2 - 50 , field_22790 - 30 , 100 , 20 ).build() );
	}

	private void navigation( int left , int width , int capacity , int count )
	{
		IconButton previous = method_37063( IconButton.builder( IconButton.Icon.BACK ,
				class_2561.method_43470( "<" ) , button -> { page--; method_41843(); } )
				.bounds( left , field_22790 - 84 , 24 , 20 ).build() );
		previous.field_22763 = page > 0;
		IconButton next = method_37063( IconButton.builder( IconButton.Icon.NEXT ,
				class_2561.method_43470( ">" ) , button -> { page++; method_41843(); } )
				.bounds( left + width - 24 , field_22790 - 84 , 24 , 20 ).build() );
		next.field_22763 = ( page + 1 ) * capacity < count;
	}

	@Override
	public void method_25394( class_332 graphics , int mouseX , int mouseY , float partialTick )
	{
		method_25420( graphics );
		super.method_25394( graphics , mouseX , mouseY , partialTick );
		graphics.method_27534( field_22793 , field_22785 , field_22789 / 2 , 14 , 0xFFFFFF );
		int left = Math.max( 12 , field_22789 / 2 - 220 );
		int width = field_22789 - left * 2;
		// Shows the problem's own translation key with its arguments, wrapped to the column width.
		graphics.method_51440( field_22793 , class_2561.method_43469( problem.getMessage() , problem.arguments() ) ,
				left , 34 , width , 0xFFCF9F );
		graphics.method_51440( field_22793 , text( palettes() ? "palette_hint" : "hint" ) , left , 57 ,
				width , 0xDCE6CE );
	}

	@Override
	public void method_25419()
	{
		// Leaving does not call `apply`, so no choice is made.
		field_22787.method_1507( parent );
	}

	@Override
	public boolean method_25421()
	{
		return false;
	}
}
