package com.norlavio.platform.client;

import java.util.function.Consumer;

/**
 * Client-side hooks each loader registers its own way, handed to the loader-neutral preview client.
 */
public interface ClientRegistration {

	/**
	 * Runs after every client resource reload.
	 */
	public void reload(Runnable callback);

	/**
	 * Listeners receive each mouse scroll and may cancel it through the event.
	 */
	public void scroll(Consumer<Scroll> callback);

	/**
	 * Listeners learn whether the click is an item use and may cancel it or suppress the swing.
	 */
	public void interact(Consumer<Interaction> callback);

	public void world(Consumer<WorldRenderFrame> callback);

	/**
	 * A mouse scroll that listeners may cancel.
	 */
	public static final class Scroll {
		private final double delta;

		private boolean canceled;

		public Scroll(double delta) {
			this.delta = delta;
		}

		public double getScrollDeltaY() {
			return this.delta;
		}

		public void setCanceled(boolean canceled) {
			this.canceled = canceled;
		}

		public boolean isCanceled() {
			return this.canceled;
		}
	}

	/**
	 * A click interaction that listeners may cancel and whose hand swing they may suppress.
	 */
	public static final class Interaction {
		private final boolean use;

		private boolean canceled;
		/**
		 * This defaults to true, so the hand swings unless a listener turns it off.
		 */
		private boolean swing = true;

		public Interaction(boolean use) {
			this.use = use;
		}

		public boolean isUseItem() {
			return this.use;
		}

		public void setCanceled(boolean canceled) {
			this.canceled = canceled;
		}

		public boolean isCanceled() {
			return this.canceled;
		}

		public void setSwingHand(boolean swing) {
			this.swing = swing;
		}

		public boolean shouldSwingHand() {
			return this.swing;
		}
	}
}
