/*
 * Draws a button with an icon beside its label, or the icon alone, where the icon is either an
 * item stack or a region of a GUI texture. `builder` and `Builder` collect the bounds and the
 * flags, and the private constructor turns the chosen `Icon` into an item stack (the empty stack
 * for texture icons) and sets the tooltip. The layout methods centre the icon, a 4-pixel gap and
 * the label as one block within the button's slot. Rendering picks the item or texture path by
 * whether the stack is empty, dims the icon when the button is inactive and restores the shader
 * colour afterwards. Labels of exactly "<" or ">" become icon-only by default and get localized
 * names for their tooltip and narration.
 */
package com.norlavio.neoforge.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_5250;
import net.minecraft.class_7919;

/**
 * Button that draws an icon next to its label, or the icon alone.
 */
public final class IconButton extends class_4185
{
	/**
	 * Every icon is drawn at 16 by 16, whatever its source size.
	 */
	public static final int ICON_SIZE = 16;
	/**
	 * Default slot size used when `bounds` is never called.
	 */
	public static final int TARGET_WIDTH = 24;
	public static final int TARGET_HEIGHT = 20;
	private final Icon icon;
	/**
	 * Holds the empty stack for texture icons, which `method_48589` uses to choose between item
	 * and texture drawing.
	 */
	private final class_1799 itemIcon;
	/**
	 * When true, no label is drawn or measured, and the icon is always shown.
	 */
	private final boolean iconOnly;
	/**
	 * False after `textOnly()`, which hides the icon unless the button is icon-only.
	 */
	private final boolean decorated;

	/** Vanilla GUI texture regions and item icons available to buttons. */
	public enum Icon
	{
		/**
		 * Texture icons name a file under minecraft:textures/gui, then the region's u and v, the
		 * region's width and height, and the full texture size. The region is scaled to
		 * `ICON_SIZE`.
		 */
		BACK( "spectator_widgets" , 144 , 0 , 16 , 16 , 256 , 256 ),
		NEXT( "spectator_widgets" , 160 , 0 , 16 , 16 , 256 , 256 ),
		UP( "server_selection" , 96 , 0 , 32 , 32 , 256 , 256 ),
		/**
		 * Item icons draw the item's own rendering.
		 */
		REFRESH( class_1802.field_8251 ),
		FOLDER( class_1802.field_8536 ),
		WIKI( class_1802.field_8529 ),
		RULES( class_1802.field_8674 ),
		MATERIALS( class_1802.field_20390 ),
		BUILD( class_1802.field_8403 ),
		PLAY( "world_selection" , 0 , 0 , 32 , 32 , 256 , 256 ),
		PAUSE( class_1802.field_8557 ),
		STOP( class_1802.field_8077 ),
		DONE( "checkmark" , 0 , 0 , 9 , 8 , 9 , 8 ),
		CLEAR( class_1802.field_8187 ),
		UNDO( class_1802.field_38747 ),
		PARTIAL_UNDO( class_1802.field_38747 ),
		HISTORY( class_1802.field_8557 ),
		COPY( class_1802.field_8407 ),
		SAVE( class_1802.field_8361 ),
		BIND( class_1802.field_8719 ),
		SETTINGS( class_1802.field_8619 ),
		SEARCH( class_1802.field_27070 ),
		SHOW( class_1802.field_8449 ),
		SLOTS( class_1802.field_8523 ),
		SWAP( class_1802.field_16305 ),
		ENTITY( class_1802.field_8694 ),
		RECOVERY( class_1802.field_27023 ),
		PASTE( class_1802.field_8238 ),
		LAYOUT( class_1802.field_8204 ),
		CHEST( class_1802.field_8106 ),
		WARNING( "world_selection" , 64 , 32 , 32 , 32 , 256 , 256 ),
		HELP( "info_icon" , 0 , 0 , 20 , 20 , 20 , 20 ),
		INCLUDE( "checkmark" , 0 , 0 , 9 , 8 , 9 , 8 ),
		EXCLUDE( "spectator_widgets" , 128 , 0 , 16 , 16 , 256 , 256 );

		private final class_1792 item;
		private final class_2960 texture;
		private final int u;
		private final int v;
		private final int sourceWidth;
		private final int sourceHeight;
		private final int textureWidth;
		private final int textureHeight;

		Icon( class_1792 item )
		{
			this.item = item;
			this.texture = null;
			// Texture fields are zero for item icons because only the item is used.
			this.u = this.v = this.sourceWidth = this.sourceHeight = this.textureWidth =
					this.textureHeight = 0;
		}

		Icon( String texture , int u , int v , int sourceWidth , int sourceHeight ,
				int textureWidth , int textureHeight )
		{
			this.item = null;
			// Builds the location "minecraft:textures/gui/<name>.png" from the short texture name.
			this.texture = new class_2960( "minecraft" ,
					"textures/gui/" + texture + ".png" );
			this.u = u;
			this.v = v;
			this.sourceWidth = sourceWidth;
			this.sourceHeight = sourceHeight;
			this.textureWidth = textureWidth;
			this.textureHeight = textureHeight;
		}
	}

	private IconButton( Builder builder )
	{
		super( builder.x , builder.y , builder.width , builder.height , builder.message ,
				builder.onPress , field_40754 );
		this.icon = builder.icon;
		this.iconOnly = builder.iconOnly;
		this.decorated = builder.decorated;
		// Texture icons get the empty stack.
		this.itemIcon = icon.item == null ? class_1799.field_8037 : new class_1799( icon.item );
		// The tooltip is the action name, with "<" and ">" replaced by their localized names.
		method_47400( class_7919.method_47407( actionLabel( builder.message ) ) );
	}

	private static class_2561 actionLabel( class_2561 message )
	{
		// Pagination controls render less-than/greater-than glyphs instead of text, so supply
		// localized names without changing their compact visual form.
		if ( message.getString().equals( "<" ) )
			return class_2561.method_43471( "norlavio.library.previous" );
		if ( message.getString().equals( ">" ) )
			return class_2561.method_43471( "norlavio.library.next" );
		return message;
	}

	public static Builder builder( Icon icon , class_2561 message , class_4185.class_4241 onPress )
	{
		return new Builder( icon , message , onPress );
	}

	/** Returns whether only the icon is drawn, without visible text. */
	public boolean isIconOnly()
	{
		return iconOnly;
	}

	public boolean hasIcon()
	{
		// The icon is drawn when the button is decorated, and also when it is icon-only, so an
		// icon-only button still shows its icon after `textOnly()`.
		return iconOnly || decorated;
	}

	/**
	 * Returns a shorter UI label for known action keys, otherwise the message itself.
	 */
	public class_2561 visibleLabel()
	{
		class_2561 message = method_25369();
		if ( message.method_10851() instanceof class_2588 contents )
		{
			// Only translatable messages are matched. For example, "norlavio.history.undo_partial"
			// becomes "norlavio.ui.undo_unchanged", while any other key or literal text is kept as
			// it is.
			String label = switch ( contents.method_11022() )
			{
				case "norlavio.paste.title" -> "paste_menu";
				case "norlavio.construction.title" -> "build_options";
				case "norlavio.library.undo" -> "undo";
				case "norlavio.printer.bind" -> "bind_schematic";
				case "norlavio.survival.copy_recovery" -> "copy_recovery";
				case "norlavio.history.undo_all" -> "undo_all";
				case "norlavio.history.undo_partial" -> "undo_unchanged";
				case "norlavio.history.show" -> "show_area";
				case "norlavio.history.copy" -> "copy_details";
				case "norlavio.material.substitutions" -> "swap_blocks";
				case "norlavio.material.slots" -> "protect_slots";
				case "norlavio.rules.copy_to_world" -> "copy_rule";
				case "norlavio.rules.new.block_cost" -> "block_rule";
				case "norlavio.material.mode.both" -> "sources_all";
				case "norlavio.material.mode.inventory" -> "sources_inventory";
				case "norlavio.material.mode.containers" -> "sources_containers";
				case "norlavio.material.missing_only" -> "missing";
				case "norlavio.material.all_items" -> "all_items";
				default -> null;
			};
			if ( label != null )
				return class_2561.method_43471( "norlavio.ui." + label );
		}
		return message;
	}

	public int labelWidth()
	{
		// Measured with the client font on the shortened visible label, so the measured width
		// matches what `method_48589` draws.
		return iconOnly ? 0 : class_310.method_1551().field_1772.method_27525( visibleLabel() );
	}

	/** Width of the icon, the spacing after it and the label. */
	public int contentWidth()
	{
		// For example, a 40-pixel label with an icon gives 40 + 16 + 4 = 60, an icon-only button
		// gives 16, and `textOnly()` gives 40.
		return labelWidth() + ( hasIcon() ? ICON_SIZE + ( iconOnly ? 0 : 4 ) : 0 );
	}

	private int contentX()
	{
		// Centres the content in the slot; for x 100, width 200 and content 60, this gives 170.
		return method_46426() + ( method_25368() - contentWidth() ) / 2;
	}

	public int iconX()
	{
		return contentX();
	}

	public int iconY()
	{
		// Centres the icon vertically; a 20-pixel button puts it 2 pixels below the top.
		return method_46427() + ( method_25364() - ICON_SIZE ) / 2;
	}

	public int iconWidth()
	{
		return hasIcon() ? ICON_SIZE : 0;
	}

	public int iconHeight()
	{
		return hasIcon() ? ICON_SIZE : 0;
	}

	public int labelX()
	{
		// Skips the icon and the same 4-pixel gap that `contentWidth` counts, so the label ends
		// where the centred block ends.
		return contentX() + ( hasIcon() ? ICON_SIZE + 4 : 0 );
	}

	/** Sets the tooltip to the action name followed by a line of context. */
	public void tooltipContext( class_2561 context )
	{
		// Builds a two-line tooltip: the action name, a newline, then the context.
		method_47400( class_7919.method_47407( actionLabel( method_25369() ) .method_27661().method_27693( "\n" )
				.method_10852( context ) ) );
	}

	@Override
	public void method_25355( class_2561 message )
	{
		// Keeps the tooltip matching any new message.
		super.method_25355( message );
		method_47400( class_7919.method_47407( actionLabel( message ) ) );
	}

	@Override
	protected class_5250 method_25360()
	{
		// Narration uses the action name too, so "<" and ">" are read out as their localized
		// names.
		return method_32602( actionLabel( method_25369() ) );
	}

	@Override
	public void method_48589( class_332 graphics , class_327 font , int color )
	{
		if ( hasIcon() )
		{
			// Saves the shader colour and tints the icon to 45% brightness when the button is
			// inactive, using the button's alpha. Flushing before and after limits the tint to the
			// icon. The `finally` block restores the colour even if drawing throws, so later
			// widgets are not tinted.
			float[] previous = RenderSystem.getShaderColor().clone();
			float brightness = field_22763 ? 1F : 0.45F;
			graphics.method_51452();
			graphics.method_51422( brightness , brightness , brightness , field_22765 );
			try
			{
				if ( !itemIcon.method_7960() )
				{
					graphics.method_51427( itemIcon , iconX() , iconY() );
				}
				else
				{
					// Scales the source region to 16 by 16 using the texture's full size.
					graphics.method_25293( icon.texture , iconX() , iconY() , ICON_SIZE , ICON_SIZE , icon.u ,
							icon.v , icon.sourceWidth , icon.sourceHeight , icon.textureWidth ,
							icon.textureHeight );
				}
				graphics.method_51452();
			}
			finally
			{
				graphics.method_51422( previous[ 0 ] , previous[ 1 ] , previous[ 2 ] , previous[ 3 ] );
			}
		}
		if ( !iconOnly )
			graphics.method_27535( font , visibleLabel() , labelX() , method_46427() +
					( method_25364() - 9 ) / 2 + 1 , color );
	}

	/** Collects the button parameters before construction. */
	public static final class Builder
	{
		private final Icon icon;
		private final class_2561 message;
		private final class_4185.class_4241 onPress;
		private boolean iconOnly;
		private boolean decorated = true;
		private int x;
		private int y;
		private int width = TARGET_WIDTH;
		private int height = TARGET_HEIGHT;

		private Builder( Icon icon , class_2561 message , class_4185.class_4241 onPress )
		{
			this.icon = icon;
			this.message = message;
			this.onPress = onPress;
			// Pagination labels start out icon-only.
			this.iconOnly = message.getString().equals( "<" ) || message.getString().equals( ">" );
		}

		public Builder textOnly()
		{
			decorated = false;
			return this;
		}

		public Builder iconOnly()
		{
			iconOnly = true;
			return this;
		}

		/**
		 * Sets the layout slot; the icon and label are centered within it. The width is at least 20.
		 */
		public Builder bounds( int x , int y , int slotWidth , int height )
		{
			// A slot narrower than 20 is widened to 20, and the content is then centred in that
			// width.
			this.width = Math.max( 20 , slotWidth );
			this.height = height;
			this.x = x;
			this.y = y;
			return this;
		}

		public IconButton build()
		{
			return new IconButton( this );
		}
	}
}
