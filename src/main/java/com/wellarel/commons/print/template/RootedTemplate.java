package com.wellarel.commons.print.template;

import com.wellarel.commons.print.template.elements.IncludeTemplate;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

/**
 * Roots define top level nodes that can be printed.  Unlike LayoutTemplate's which 
 * capture patterns for page formats, RootedTemplate captures patterns for content.
 * 
 */
public class RootedTemplate extends LayoutTemplate 
{
	
	/** The contents. */
	@Element(required=false, name="contents")
	public Contents contents;

	/** The data sections. */
	@ElementList(required=false, name="data", inline=true) 
	public java.util.List<Data> dataSections = new ArrayList<Data>();
	
	/** The includes. */
	@ElementList(required=false, entry="include", inline=true, type=IncludeTemplate.class) 
	public java.util.List<IncludeTemplate> includes = new ArrayList<IncludeTemplate>();
	
	/** The fragments. */
	@ElementList(required=false, entry="fragment", inline=true) 
	public java.util.List<Fragment> fragments = new ArrayList<Fragment>();
	
	/**
	 * Instantiates a new rooted template.
	 */
	public RootedTemplate() {}
	

	/**
	 * Adds the to.
	 *
	 * @param template the template
	 */
	@Override
	public void addTo(LayoutTemplate template) {		
		super.addTo(template);
		if (contents != null && template instanceof RootedTemplate) {
			RootedTemplate rt = (RootedTemplate)template;
			if (rt.contents != null)
				rt.contents.addAll(contents);
			else
				rt.contents = contents;
		}
		if (dataSections.size() > 0 && template instanceof RootedTemplate)
			((RootedTemplate)template).dataSections.addAll(dataSections);
		
		if (includes.size() > 0 && template instanceof RootedTemplate)
			((RootedTemplate)template).includes.addAll(0, includes);
		
		if (fragments.size() > 0 && template instanceof RootedTemplate)
			((RootedTemplate)template).fragments.addAll(fragments);	
	
		// An existing template manager on the target is kept.
		if (template.getTemplateManager() == null)
			template.setTemplateManager(getTemplateManager());
	}

	/**
	 * Process includes.
	 *
	 * @return the rooted template
	 * @throws MissingDataException the missing data exception
	 */
	public RootedTemplate processIncludes() throws MissingDataException {
		if (this.includes.size() == 0) return this;	
			
		String file = "";
		try {
			// Copy this into a new instance
			RootedTemplate rt = (RootedTemplate)this.getClass().newInstance();
			this.addTo(rt);
			
			// process includes
			while (rt.includes.size() > 0)
			{					
				// An include's addTo inserts its own includes at the front. Nested includes are
				// therefore handled before the remaining ones.
				IncludeTemplate iht = rt.includes.remove(0);	
				file = iht.file;
				LayoutTemplate lt = iht.resolve(rt);											
				if (lt != null)
					lt.addTo(rt);	
			}
			
			return rt;
		} catch (Exception e) {
			// Any failure is reported against the last include file attempted.
			throw new MissingDataException("Included template", file);
		}			
	}

	/**
	 * Process data.
	 *
	 * @param resolver the resolver
	 * @throws MissingDataException the missing data exception
	 */
	public void processData(Resolver resolver) throws MissingDataException {
		for (Data d : dataSections) {
			d.process(resolver);
		}
	}
	

	/**
	 * Inits the error template.
	 *
	 * @param msg the msg
	 * @return the rooted template
	 */
	@Override
	public RootedTemplate initErrorTemplate(String msg) {
		super.initErrorTemplate(msg);
		this.contents = new Contents();
		this.contents.add(new Text(msg, 0, 0, "plain"));
		return this;		
	}
	
	
	/**
	 * Gets the fragment by id.
	 *
	 * @param id the id
	 * @return the fragment by id
	 */
	public Fragment getFragmentById(String id)
	{
		for (Fragment f : fragments) {
			// A null id matches the first fragment that has no id.
			if (id == null && f.id == null)
				return f;
			if (id != null && id.equals(f.id))
				return f;
		}
		
		return null;
	}
}
