/*
 * Extends the shared rooted print template with four extra lists, mapped from XML, for title,
 * personnel, plays and playbook elements. addTo first runs the superclass merge and then merges
 * each of these lists into the target layout. getElementById looks in the list that matches the
 * frame name and falls back to the superclass lookup. getNamedTopicFrames starts from the ids of
 * the topic sets and removes each id that an element already uses.
 */
package com.wellarel.fastscout.print.template;

import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.RootedTemplate;
import com.wellarel.commons.print.template.elements.ListElement;
import com.wellarel.commons.print.template.elements.TableElement;
import com.wellarel.commons.print.template.elements.TextElement;
import com.wellarel.fastscout.print.TopicCell;
import com.wellarel.fastscout.print.template.elements.FdPlaysElement;
import com.wellarel.fastscout.print.template.elements.PersonnelElement;
import com.wellarel.fastscout.print.template.elements.PlaybookElement;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@SuppressWarnings({"unchecked", "rawtypes"})
@Root
public class FastScoutTemplate extends RootedTemplate {

  // Each list is inline and optional, so a template without such entries keeps its empty list
  // rather than null.
  @ElementList(entry="titleElement", inline=true, required=false,
          type=PrimitiveSet.class)
  public List<PrimitiveSet> titleElements = new ArrayList<PrimitiveSet>();
  @ElementList(entry="personnelElement", inline=true, required=false,
          type=PersonnelElement.class)
  public List<PersonnelElement> personnelElements = new ArrayList<PersonnelElement>();
  @ElementList(entry="fdPlaysElement", inline=true, required=false,
          type=FdPlaysElement.class)
  public List<FdPlaysElement> fdPlaysElements = new ArrayList<FdPlaysElement>();
  @ElementList(entry="fdPlaybookElement", inline=true, required=false,
          type=PlaybookElement.class)
  public List<PlaybookElement> fdPlaybookElements = new ArrayList<PlaybookElement>();
  
  public FastScoutTemplate() {
  }
  
  @Override
  public void addTo(LayoutTemplate layout) {
    super.addTo(layout);
    // The cast throws ClassCastException unless the target layout is also a FastScoutTemplate.
    FastScoutTemplate fastScoutLayout = (FastScoutTemplate) layout;
    mergePrimitiveSetList(fastScoutLayout.titleElements, titleElements);
    mergePrimitiveSetList(fastScoutLayout.personnelElements, personnelElements);
    mergePrimitiveSetList(fastScoutLayout.fdPlaysElements, fdPlaysElements);
    mergePrimitiveSetList(fastScoutLayout.fdPlaybookElements, fdPlaybookElements);
  }
  
  @Override
  public PrimitiveSet getElementById(String frame, String id) {
    PrimitiveSet ps = null;
    // Only the "personnel", "fdPlays" and "title" frames get their own lookup; any other frame
    // goes straight to the superclass.
    if ("personnel".equals(frame)) {
      ps = getPersonnelElementById(id);
    } else if ("fdPlays".equals(frame)) {
      ps = getPlaysElementById(id);
    } else if ("title".equals(frame)) {
      ps = getTitleElementById(id);
    }
    // A miss in the frame's own list also falls back to the superclass lookup.
    if (ps == null) {
      ps = super.getElementById(frame, id);
    }
    return ps;
  }
  
  public PrimitiveSet getTitleElementById(String id) {
    return getPrimitiveSetById(id, titleElements, false);
  }
  
  public PersonnelElement getPersonnelElementById(String id) {
    return getPrimitiveSetById(id, personnelElements, false);
  }
  
  public FdPlaysElement getPlaysElementById(String id) {
    return getPrimitiveSetById(id, fdPlaysElements, false);
  }
  
  public PlaybookElement getPlaybookElementById(String id) {
    return getPrimitiveSetById(id, fdPlaybookElements, false);
  }
  
  public List<String> getNamedTopicFrames() {
    List<String> frameNames = new ArrayList<String>();
    
    for (PrimitiveSet ps : allTopicsSets) {
      // A topic set with no id is listed under TopicCell.DEFAULT.
      frameNames.add(ps.id == null ? TopicCell.DEFAULT : ps.id);
    }
    // List.remove(Object) drops only the first match, so if two topic sets share the id "a", one
    // text element with id "a" still leaves one "a" in the result.
    for (TextElement te : textElements) {
      if (te.id != null) {
        frameNames.remove(te.id);
      }
    }
    for (ListElement le : listElements) {
      if (le.id != null) {
        frameNames.remove(le.id);
      }
    }
    for (TableElement te : tableElements) {
      if (te.id != null) {
        frameNames.remove(te.id);
      }
    }
    for (FdPlaysElement pe : fdPlaysElements) {
      if (pe.id != null) {
        frameNames.remove(pe.id);
      }
    }
    for (PersonnelElement pe : personnelElements) {
      if (pe.id != null) {
        frameNames.remove(pe.id);
      }
    }
    
    return frameNames;
  }

}
