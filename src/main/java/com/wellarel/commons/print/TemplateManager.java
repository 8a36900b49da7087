/*
 * Manages a master templates folder: it fills the folder from templates shipped on the classpath,
 * lists templates and their styles, and reads template XML into the given template class.
 * Resources are resolved from the style folder outward to the master folder. Parsing goes through
 * a Persister whose strategy qualifies short class names using an ordered package list. A template
 * can complete itself from a base template or stand as a customization of its style. Reading never
 * throws for a bad file; an error template takes its place, so callers always get a template back.
 */
package com.wellarel.commons.print;

import com.wellarel.commons.print.template.LayoutTemplate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Stream;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.TreeStrategy;
import org.simpleframework.xml.strategy.Type;
import org.simpleframework.xml.strategy.Value;
import org.simpleframework.xml.stream.Node;
import org.simpleframework.xml.stream.NodeMap;

/**
 * The templates of a master templates folder, laid out as &lt;Template&gt;/&lt;Style&gt;/template.xml.
 * Fonts and images are looked up in the style folder, then the template folder, then the master
 * folder itself (the global folder). Templates shipped with the program (a classpath folder of the
 * same name) are copied into the master folder where it lacks them.
 *
 * A primitive's class attribute may name a class of the template packages without its package.
 */
public class TemplateManager implements TemplateResourceManager {

	/**
	 * The file every style folder must hold in order to count as a style.
	 */
	public static final String TEMPLATE_FILE = "template.xml";

	private final File masterFolder;
	private final Class<? extends LayoutTemplate> templateClass;
	/**
	 * Searched in order, starting with the template package; addTemplateClassPackages appends
	 * further packages after it.
	 */
	private final List<String> packages = new ArrayList<String>(Arrays.asList(LayoutTemplate.class.getPackage().getName()));
	private final Persister persister = new Persister(new TreeStrategy() {
		@Override
		public Value read(Type type, NodeMap node, Map map) throws Exception {
			Node name = node.get("class");
			// Only names without a dot are qualified; full names pass through unchanged.
			if (name != null && name.getValue().indexOf('.') < 0) {
				node.put("class", qualify(name.getValue()));
			}
			return super.read(type, node, map);
		}
	});

	public TemplateManager(String root, String folderName, Class<? extends LayoutTemplate> templateClass) {
		this.masterFolder = new File(root, folderName);
		this.templateClass = templateClass;
		deployShippedTemplates(folderName);
	}

	public void addTemplateClassPackages(String... names) {
		packages.addAll(Arrays.asList(names));
	}

	private String qualify(String className) {
		for (String p : packages) {
			try {
				// The first package in which the class loads wins; Class.forName also initializes
				// the class.
				return Class.forName(p + "." + className).getName();
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		// A name found in no package is returned unchanged, so the XML library reports the unknown
		// class when it reads.
		return className;
	}

	private void deployShippedTemplates(String folderName) {
		// The leading slash looks the folder up at the classpath root; no resource means there is
		// nothing to install.
		URL url = TemplateManager.class.getResource("/" + folderName);
		if (url == null) {
			return;
		}
		try {
			URI uri = url.toURI();
			// Templates inside a jar need a zip file system opened before Paths.get can see them;
			// for a plain folder null is used, and try-with-resources skips closing a null
			// resource.
			try (FileSystem jar = "jar".equals(uri.getScheme()) ? FileSystems.newFileSystem(uri, Collections.<String, Object>emptyMap()) : null;
			     Stream<Path> files = Files.walk(Paths.get(uri))) {
				Path source = Paths.get(uri);
				// Files.walk visits a directory before its contents, so each folder is created
				// before files are copied into it.
				for (Path file : (Iterable<Path>) files::iterator) {
					// Converting the relative path to a string lets a path from the jar's file
					// system be resolved against the default file system.
					Path target = masterFolder.toPath().resolve(source.relativize(file).toString());
					if (Files.isDirectory(file)) {
						Files.createDirectories(target);
					} else if (!Files.exists(target)) {
						Files.copy(file, target);
					}
				}
			}
		} catch (Exception e) {
			// Any failure is only logged; construction carries on with whatever the master folder
			// already holds.
			System.err.println("Cannot install the shipped templates into " + masterFolder + ": " + e);
		}
	}

	public String getMasterTemplatesFolder() {
		return masterFolder.getPath();
	}

	public File getGlobalFolder() {
		return masterFolder;
	}

	/**
	 * @return the names of the font files in the global folder
	 */
	public Vector<String> getGlobalFonts() {
		Vector<String> fonts = new Vector<String>();
		String[] names = masterFolder.list();
		if (names != null) {
			for (String name : names) {
				// Case does not matter, so "Serif.TTF" matches.
				if (name.toLowerCase().matches(".*\\.(ttf|otf)")) {
					fonts.add(name);
				}
			}
		}
		Collections.sort(fonts);
		return fonts;
	}

	/**
	 * @return every template folder of the master folder that has at least one style
	 */
	public Vector<Template> loadTemplates() {
		Vector<Template> templates = new Vector<Template>();
		for (File dir : subfolders(masterFolder)) {
			Template template = new Template(dir);
			// Folders without any style are left out.
			if (!template.isEmpty()) {
				templates.add(template);
			}
		}
		return templates;
	}

	public Style loadTemplateStyle(String template, String style) {
		// Does not check that the folders exist, so a missing template yields a template with no
		// styles.
		return new Style(new Template(new File(masterFolder, template)), style);
	}

	/**
	 * The file of that name in the given template folder, its parent or the global folder; null
	 * if there is none.
	 */
	public File getFile(String name, File templateFolder) {
		// The order is the given folder (usually a style folder), then its parent, then the master
		// folder; a null folder skips the first two.
		File[] dirs = {templateFolder, templateFolder == null ? null : templateFolder.getParentFile(), masterFolder};
		for (File dir : dirs) {
			File file = new File(dir, name);
			if (dir != null && file.isFile()) {
				return file;
			}
		}
		return null;
	}

	public InputStream getResource(String name, ResourceType type, LayoutTemplate template) throws IOException {
		File file = getFile(name, template.getTemplateFolder());
		// Only images get further fallbacks: the image cache, then the name taken as a path.
		if (file == null && type == ResourceType.IMAGE) {
			file = ImageManager.getFile(name);
			if (file == null && new File(name).isFile()) {
				// a picture chosen outside the image cache is kept as its full path (ImageManager.browseImage)
				file = new File(name);
			}
		}
		// The caller owns the stream and must close it.
		return file == null ? null : new FileInputStream(file);
	}

	public LayoutTemplate getLayoutTemplate(String name, LayoutTemplate template) {
		File file = getFile(name, template.getTemplateFolder());
		// When nothing is found, the path in the template's own folder is still tried, so the
		// error template names the file that was expected.
		return load(file != null ? file : new File(template.getTemplateFolder(), name), null);
	}

	/**
	 * @return the template of a style folder, completed by its base template if it names one
	 */
	public LayoutTemplate getLayoutTemplate(File styleFolder) {
		return load(new File(styleFolder, TEMPLATE_FILE), null);
	}

	/**
	 * @param customization a template as XML text whose fonts, colours and sets take the place of
	 *        those of the style
	 */
	public LayoutTemplate getLayoutTemplate(File styleFolder, String customization) {
		return load(new File(styleFolder, TEMPLATE_FILE), customization);
	}

	/**
	 * Reads the template file, or the customization of it. A template that cannot be read is
	 * replaced by one that shows why.
	 */
	private LayoutTemplate load(File file, String customization) {
		File folder = file.getParentFile();
		try {
			// A customization is parsed from its text, but the folder still comes from the style's
			// file, so its resources resolve the same way.
			LayoutTemplate template = customization == null ? persister.read(templateClass, file) : persister.read(templateClass, customization);
			template.setTemplateFolder(folder);
			template.setTemplateManager(this);
			if (customization != null) {
				// The style's own template is read and added to the customization, completing it
				// with whatever it leaves out.
				getLayoutTemplate(folder).addTo(template);
			} else if (template.base != null) {
				// The base path is relative to this style folder, and the base is loaded through
				// the same method, so it can have a base of its own.
				getLayoutTemplate(new File(folder, template.base)).addTo(template);
			}
			return template;
		} catch (Exception e) {
			System.err.println("Cannot read template " + file + ": " + e);
			try {
				LayoutTemplate template = templateClass.getDeclaredConstructor().newInstance();
				template.setTemplateFolder(folder);
				template.setTemplateManager(this);
				// A fixed page size and gaps give the error template a page to lay its message out
				// on.
				template.pagewidth = 612;
				template.pageheight = 792;
				template.topicgap = template.columngap = 12;
				return template.initErrorTemplate("Cannot read template " + file + ": " + e.getMessage());
			} catch (ReflectiveOperationException x) {
				// Reached only when the template class cannot be instantiated through its
				// no-argument constructor.
				throw new IllegalStateException(x);
			}
		}
	}

	private static List<File> subfolders(File dir) {
		List<File> folders = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					folders.add(file);
				}
			}
		}
		// Sorted by path, which within one folder is name order.
		Collections.sort(folders);
		return folders;
	}

	/**
	 * A template folder: its styles, in name order.
	 */
	public static class Template extends Vector<Style> {

		private final File dir;

		Template(File dir) {
			this.dir = dir;
			// Only subfolders holding template.xml become styles.
			for (File styleDir : subfolders(dir)) {
				if (new File(styleDir, TEMPLATE_FILE).isFile()) {
					add(new Style(this, styleDir.getName()));
				}
			}
		}

		public String getName() {
			return dir.getName();
		}

		@Override
		public String toString() {
			return getName();
		}
	}

	/**
	 * A style folder of a template, holding template.xml and optionally preview.png.
	 */
	public static class Style {

		private final Template template;
		private final File dir;

		Style(Template template, String name) {
			this.template = template;
			// Style folders always sit inside their template's folder.
			this.dir = new File(template.dir, name);
		}

		public File getDir() {
			return dir;
		}

		public Template getTemplate() {
			return template;
		}

		public Icon getPreview() {
			File preview = new File(dir, "preview.png");
			// Null when the style has no preview image.
			return preview.isFile() ? new ImageIcon(preview.getPath()) : null;
		}

		@Override
		public String toString() {
			return dir.getName();
		}
	}
}
