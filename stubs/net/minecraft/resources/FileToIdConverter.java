// Stand-in for Minecraft's FileToIdConverter, which maps resource files in one folder to ids and back (the game cannot be had here).
package net.minecraft.resources;

import java.util.Map;

public final class FileToIdConverter {
	private final String prefix;
	private final String extension;

	public FileToIdConverter(String prefix, String extension) {
		this.prefix = prefix;
		this.extension = extension;
	}

	public static FileToIdConverter json(String directory) {
		return new FileToIdConverter(directory, ".json");
	}

	/** data/ns/prefix/name.json is named ns:prefix/name.json here; gives ns:name. */
	public Identifier fileToId(Identifier file) {
		String path = file.getPath();
		return file.withPath(path.substring(prefix.length() + 1, path.length() - extension.length()));
	}

	public Map<Identifier, net.minecraft.server.packs.resources.Resource> listMatchingResources(
			net.minecraft.server.packs.resources.ResourceManager manager) {
		return manager.listResources(prefix, id -> id.getPath().endsWith(extension));
	}
}
