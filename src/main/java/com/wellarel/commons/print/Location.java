/*
 * Locations form a tree that is built only through the constructor, which adds each new node to
 * its parent's children in creation order. A location has no name or type of its own; both come
 * from the nearest ancestor that supplies them. That lets equals match corresponding nodes of two
 * separately built trees, and findChild uses this to look a node up across trees.
 */
package com.wellarel.commons.print;

import com.wellarel.commons.print.template.Primitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A node in the tree of places in a printed document (report, topic, playbook, ...). A location
 * registers itself with its parent, remembers the first page it landed on and the primitive that
 * shows it there.
 */
public class Location {

	/**
	 * Not final, so a location can be moved to another page after it is created.
	 */
	private Page page;
	private final Location parent;
	private final List<Location> children = new ArrayList<Location>();
	private Primitive primitive;

	public Location(Page page, Location parent) {
		this.page = page;
		this.parent = parent;
		if (parent != null) {
			// Creating a location changes its parent, and there is no duplicate check, so every
			// construction adds one more child.
			parent.children.add(this);
		}
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public Location getParent() {
		return parent;
	}

	public List<Location> getChildren() {
		return children;
	}

	public Location getLastChild() {
		return children.isEmpty() ? null : children.get(children.size() - 1);
	}

	public void removeChild(Location child) {
		children.remove(child);
	}

	/**
	 * The child equal to the given location, which may come from another tree.
	 */
	public Location findChild(Location location) {
		for (Location child : children) {
			// The first equal child wins, so of two children with the same name and class only the
			// earlier one is ever found.
			if (child.equals(location)) {
				return child;
			}
		}
		return null;
	}

	public Primitive getPrimitive() {
		return primitive;
	}

	public void setPrimitive(Primitive primitive) {
		this.primitive = primitive;
	}

	/**
	 * A location without a name of its own goes by its parent's.
	 */
	public String getName() {
		// A root gives "", and a subclass that names itself overrides this for all of its unnamed
		// descendants.
		return parent == null ? "" : parent.getName();
	}

	public String getType() {
		return parent == null ? "" : parent.getType();
	}

	/**
	 * Locations of two trees match when they are of the same class, have the same name and
	 * matching parents.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Location other = (Location) o;
		// The parents are compared through equals, so the whole chain up to the root must match;
		// an exact class check keeps a ContinuationLocation from ever equalling a plain Location.
		return Objects.equals(getName(), other.getName()) && Objects.equals(parent, other.parent);
	}

	@Override
	public String toString() {
		return getName();
	}
}
