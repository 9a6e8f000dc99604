// Stand-in for Minecraft's Identifier, a namespace:path id (the game cannot be had here).
package net.minecraft.resources;

import java.nio.file.Path;

import net.minecraft.IdentifierException;

public final class Identifier implements Comparable<Identifier> {
	public static final String DEFAULT_NAMESPACE = "minecraft";

	private final String namespace;
	private final String path;

	private Identifier(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	public static Identifier fromNamespaceAndPath(String namespace, String path) {
		if (!isValidNamespace(namespace)) {
			throw new IdentifierException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
		}
		if (!isValidPath(path)) {
			throw new IdentifierException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
		}
		return new Identifier(namespace, path);
	}

	public static Identifier withDefaultNamespace(String path) {
		return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
	}

	/** Parses "namespace:path", or "path" in the minecraft namespace; throws on invalid characters. */
	public static Identifier parse(String text) {
		int colon = text.indexOf(':');
		if (colon < 0) {
			return withDefaultNamespace(text);
		}
		String namespace = colon == 0 ? DEFAULT_NAMESPACE : text.substring(0, colon);
		return fromNamespaceAndPath(namespace, text.substring(colon + 1));
	}

	/** As {@link #parse}, but null for text that is not a valid id. */
	public static Identifier tryParse(String text) {
		if (text == null) {
			return null;
		}
		try {
			return parse(text);
		} catch (IdentifierException invalid) {
			return null;
		}
	}

	private static boolean isValidNamespace(String namespace) {
		for (int i = 0; i < namespace.length(); i++) {
			char c = namespace.charAt(i);
			if (!(c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) {
				return false;
			}
		}
		return true;
	}

	private static boolean isValidPath(String path) {
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (!(c == '_' || c == '-' || c == '.' || c == '/' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9')) {
				return false;
			}
		}
		return true;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getPath() {
		return path;
	}

	public Identifier withPath(String path) {
		return fromNamespaceAndPath(namespace, path);
	}

	public Identifier withSuffix(String suffix) {
		return withPath(path + suffix);
	}

	/** The file for this id under {@code root}: root/namespace/path. */
	public Path resolveAgainst(Path root) {
		Path result = root.resolve(namespace);
		for (String part : path.split("/")) {
			result = result.resolve(part);
		}
		return result;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Identifier id && namespace.equals(id.namespace) && path.equals(id.path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public int compareTo(Identifier other) {
		int order = path.compareTo(other.path);
		return order != 0 ? order : namespace.compareTo(other.namespace);
	}

	@Override
	public String toString() {
		return namespace + ":" + path;
	}
}
