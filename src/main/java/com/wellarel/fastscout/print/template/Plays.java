/*
 * Lays out the diagrams of chosen plays from the last opened FastDraw project as a grid of
 * PlayFrame cells inside a vertical flow. It has two layout paths. validateImpl fills
 * ContentBlocks of up to numCols frames, with pixel widths and x positions it computes itself.
 * resolve fills FrameRow horizontal flows whose cells get a percentage width spec, and sets the
 * play and frame values in the resolver before each cell resolves. Both paths share the mutable
 * fields height, currentblock, currentRow, cols and isNewline, so layoutPlay and addFrame rely on
 * resolve having set them first.
 */
package com.wellarel.fastscout.print.template;

import com.wellarel.commons.print.template.ContentBlock;
import com.wellarel.commons.print.template.HorizontalFlow;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.print.template.VerticalFlow;
import com.wellarel.commons.util.CancelledException;
import com.wellarel.fastdraw.Project;
import com.wellarel.fastdraw.SeasonComboBox;
import com.wellarel.fastdraw.court.RenderProperties;
import com.wellarel.fastdraw.drawing.Frame;
import com.wellarel.fastdraw.drawing.Play;
import com.wellarel.fastdraw.print.template.PlayFrame;
import com.wellarel.fastscout.fastdraw.ProjectManager;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;

/**
 * Template element whose attributes are read by Simple XML; the caption strings may hold
 * placeholders that the resolver fills for each frame.
 */
public class Plays extends VerticalFlow
{
	/**
	 * Passed to processWidth together with the available width; the pixel result is kept in width.
	 */
	@Attribute(required=false,name="width")
	public  String widthSpec=null;
	/**
	 * Computed during validation, not read from the template, and returned by getMaxX.
	 */
	@Primitive.CopyValidated
	private int width=0;
	/**
	 * Any template value is overwritten: layout resets this to 0 and grows it as blocks or rows
	 * are added.
	 */
	@Attribute(required=false)
	public int height=0;
	
	/**
	 * Resolved into an array of play UUIDs; IDs that the project does not know are skipped.
	 */
	@Attribute(required=true)
	public  String playids;
	/**
	 * Resolved to an integer; null or anything below 1 falls back to 4.
	 */
	@Attribute(required=false)
	public  String numberOfColumns="4";
	/**
	 * When it resolves to true, each play starts on a fresh row unless the current row is still
	 * empty.
	 */
	@Attribute(required=false)
	public  String newline="false";
	@Attribute(required=false)
	public  int heightLimit=0;	
	/**
	 * Horizontal space between cells; vgap becomes the flow gap and the top offset of each block.
	 */
	@Attribute(required=false)
	public int hgap=9;
	@Attribute(required=false)
	public int vgap=9;
	@Attribute(required=false)
	public String font="text";
	@Attribute(required=false)
	public String textColor;
	@Attribute(required=false)
	public String innerColor;
	/**
	 * Default caption is the resolver value play.name, which addFrame sets per frame from the
	 * custom label or the play name.
	 */
	@Attribute(required=false)
	public String title="${play.name}";
	@Attribute(required=false)
	public String titleFont;
	@Attribute(required=false)
	public String subtitle="";
	@Attribute(required=false)
	public String subtitleFont;
	@Attribute(required=false)
	public String innerTopLeft="";
	@Attribute(required=false)
	public String itlFont;
	@Attribute(required=false)
	public String innerTopRight="";
	@Attribute(required=false)
	public String itrFont;
	@Attribute(required=false)
	public String outerTopLeft="";
	@Attribute(required=false)
	public String otlFont;
	@Attribute(required=false)
	public String outerTopRight="";
	@Attribute(required=false)
	public String otrFont;
	@Attribute(required=false)
	public String innerBottomLeft="";
	@Attribute(required=false)
	public String iblFont;
	@Attribute(required=false)
	public String innerBottomRight="";
	@Attribute(required=false)
	public String ibrFont;
	@Attribute(required=false)
	public String outerBottomLeft="${frame.description}";
	@Attribute(required=false)
	public String oblFont;
	@Attribute(required=false)
	public String outerBottomRight="";
	@Attribute(required=false)
	public String obrFont;
	/**
	 * These flags are copied into a RenderProperties that is handed to every PlayFrame.
	 */
	@Attribute(required=false)
	public boolean drawGrid=false;
	@Attribute(required=false)
	public boolean fillColorBackground=true;
	@Attribute(required=false)
	public boolean drawCourtLines=true;
	@Attribute(required=false)
	public boolean drawBallLocation=true;
	@Attribute(required=false)
	public boolean drawLineOfScrimmage=true;
	
	
	/**
	 * Block being filled by validateImpl; null between blocks.
	 */
	private ContentBlock currentblock;
	/**
	 * Row being filled on the resolve path.
	 */
	private FrameRow currentRow;
	/**
	 * cols and isNewline are set in resolve and read by layoutPlay and addFrame.
	 */
	private Integer cols;
	private boolean isNewline;
	
	@Override
	public void validateImpl(final LayoutTemplate tmpl, final Resolver resolver, final int maxWidth) throws CancelledException
	{
		width=processWidth(widthSpec,maxWidth);
		final String[] playIDs=resolver.resolveStringArray(playids);
		final boolean forcenewline= resolver.resolveBoolean(newline);
		Integer numCols = resolver.resolveInteger(numberOfColumns);
		if(numCols==null || numCols<1) numCols=4;
		RenderProperties rp=new RenderProperties();
		rp.drawGrid=drawGrid;
		rp.fillColorBackground=fillColorBackground;
		rp.drawCourtLines=drawCourtLines;
		rp.drawBallLocation=drawBallLocation;
		rp.drawLineOfScrimmage=drawLineOfScrimmage;
		// Blocks stack from y=0, because newBlock places each new block at the current height.
		height=0;
		currentblock=null;
		final Project proj=ProjectManager.getLastFastDrawProject();
		// With no project, no blocks are added and nothing is reported, whereas resolve throws in
		// this case.
		if(proj==null) return;
		// currentblock is null here, so the validateBlock call inside newBlock only clears it
		// before the first block is made.
		newBlock(tmpl,resolver);	
		for(int ip=0;ip<playIDs.length;ip++)
		{
			final Play play=proj.getPlayByUUID(playIDs[ip]);
			if(play==null) continue;
			resolver.put("play.name", play.getName());
			resolver.put("play.notes", play.getNotes());
			resolver.put("play.team",play.getTeam().getText());
			resolver.put("play.series",play.getSeries().getText());
			resolver.put("play.season",SeasonComboBox.getLabel(play.getSeason()));
			int i=0;
			// The check on size keeps a forced newline from leaving an empty block behind.
			if(forcenewline && currentblock.primitives.size()>0)
			{
				newBlock(tmpl,resolver);
			}
			for(int j=0;j<play.size();j++)
			{
				final Frame frame=play.get(j);
				if(j>0 && play.isEmptyPlay()) break;		/// Only do one empty frame per single play diagram !!
				// The first frame is kept even when empty; later empty frames are skipped, and i
				// counts only drawn frames, so numbering has no gaps.
				if(!(j>0 && frame.isEmpty()))
				{
					i++;
					if(currentblock.primitives.size()>=numCols)
					{
						newBlock(tmpl,resolver);
					}
					resolver.put("frame.description", frame.getDescription());
					resolver.put("frame.number", String.valueOf(i));
					final PlayFrame pf=new PlayFrame();
					pf.setup(frame, i, rp);
					// Example: width 600, numCols 4, hgap 9 gives (600-27)/4 = 143 after integer
					// division, and the third cell gets x = 2*(143+9) = 304.
					pf.width=(width-(numCols-1)*hgap)/numCols;
					pf.x=currentblock.primitives.size()*(pf.width+hgap);
					pf.y=vgap;
					pf.heightLimit=heightLimit;
					pf.font=font;
				
					pf.textColor=textColor;
					pf.innerColor=innerColor;
					pf.title=title;
					pf.titleFont=titleFont;
					pf.subtitle=subtitle;
					pf.subtitleFont=subtitleFont;
					pf.innerTopLeft=innerTopLeft;
					pf.itlFont=itlFont;
					pf.innerTopRight=innerTopRight;
					pf.itrFont=itrFont;
					pf.outerTopLeft=outerTopLeft;
					pf.otlFont=otlFont;
					pf.outerTopRight=outerTopRight;
					pf.otrFont=otrFont;
					pf.innerBottomLeft=innerBottomLeft;
					pf.iblFont=iblFont;
					pf.innerBottomRight=innerBottomRight;
					pf.ibrFont=ibrFont;
					pf.outerBottomLeft=outerBottomLeft;
					pf.oblFont=oblFont;
					pf.outerBottomRight=outerBottomRight;
					pf.obrFont=obrFont;
					
					// Each frame is validated while the resolver still holds this frame's values,
					// since the next frame overwrites the same keys.
					pf.validate(tmpl,resolver,maxWidth);
					currentblock.primitives.add(pf);
				}
			}
		}
		// Closes the last block so that its height counts.
		validateBlock(tmpl,resolver);
	}
	
	
	/**
	 * Closes the current block before making the next one, because validateBlock sets the height
	 * that becomes the new block's y.
	 */
	private void newBlock(final LayoutTemplate tmpl,final Resolver resolver) throws CancelledException
	{
		validateBlock(tmpl,resolver);
		currentblock=new ContentBlock(0,height);
		currentblock.primitives=new PrimitiveSet();
		this.primitives.add(currentblock);
	}
	
	/**
	 * Validates the block at this flow's width, then gives every frame the largest getNeg value in
	 * the block; it casts each member to PlayFrame.
	 */
	private void validateBlock(final LayoutTemplate tmpl,final Resolver resolver) throws CancelledException
	{
		if(currentblock!=null)
		{
			currentblock.validate(tmpl, resolver, this.width);
			float maxNEG=0;
			for(Primitive p2 : currentblock.primitives.primitives)
			{
				maxNEG=Math.max(maxNEG, ((PlayFrame)p2).getNeg());
			}
			for(Primitive p2 : currentblock.primitives.primitives)
			{
				((PlayFrame)p2).setNeg(maxNEG);
			}
			currentblock.recomputeBounds();
			// Fixed 9-unit spacing: a block ending at maxY 200 puts the next block at y 209.
			height=currentblock.getMaxY()+9;
		}
		currentblock=null;
		
	}
	
	@Override
	public Primitive resolve(final LayoutTemplate tmpl, final Resolver resolver) throws CancelledException
	{
		
		/*
		 * Notes for resolve phase:
		 * 
		 * The plays will be placed inside one or more horizontal flows (rows). The flows will be
		 * placed inside this flow.
		 * 
		 * The rows will have a hgap equal to that of this flow, and each cell will be given a width
		 *accordingly.
		 */
		this.gap=this.vgap;
		// gap must be set before super.resolve so that the rows are spaced by vgap.
		super.resolve(tmpl, resolver);
		final String[] playIDs=resolver.resolveStringArray(playids);
		isNewline= resolver.resolveBoolean(newline);
		cols = resolver.resolveInteger(numberOfColumns);
		if(cols==null || cols<1) cols=4;
		final RenderProperties rp=new RenderProperties();
		rp.drawGrid=drawGrid;
		rp.fillColorBackground=fillColorBackground;
		rp.drawCourtLines=drawCourtLines;
		rp.drawBallLocation=drawBallLocation;
		rp.drawLineOfScrimmage=drawLineOfScrimmage;

		// Example: cols 4 and hgap 9 give "25%" followed by ";7", since 1+9*3/4 = 7.75 is
		// truncated; cols 3 gives "33%;7".
		String w=(100/cols)+"%";
		if(cols>1) w+= ";"+(int)(1+hgap*(cols-1.0)/cols);
		
		height=0;
		// The first row is created and added to this flow before any play is placed.
		currentRow=newRow();
		final Project proj=ProjectManager.getLastFastDrawProject();
		// Unlike validateImpl, a missing project stops the layout with CancelledException.
		if(proj==null) throw new CancelledException("Cannot open FastDraw project");
		for(int ip=0;ip<playIDs.length;ip++)
		{
			final Play play=proj.getPlayByUUID(playIDs[ip]);
			if(play==null) continue;
			layoutPlay(play,tmpl,resolver,w,rp);
		}
		// Returns this flow itself, now holding the rows.
		return this;
	}

	
	/**
	 * play.name is not set here; addFrame sets it per frame, because a frame's custom label can
	 * replace it.
	 */
	private void layoutPlay(final Play play,final LayoutTemplate tmpl,final Resolver resolver,final String w,final RenderProperties rp) throws CancelledException
	{
		resolver.put("play.notes", play.getNotes());
		resolver.put("play.team",play.getTeam().getText());
		resolver.put("play.series",play.getSeries().getText());
		resolver.put("play.season",SeasonComboBox.getLabel(play.getSeason()));
		int i=0;
		// With the newline option, a play that would otherwise continue a partly filled row gets a
		// new row.
		if((currentRow==null) || (isNewline && currentRow.size()>0))
		{
			currentRow=newRow();
		}
		for(int j=0;j<play.size();j++)
		{
			final Frame frame=play.get(j);
			if(j>0 && play.isEmptyPlay()) break;	/// Only do one empty frame per single play diagram !!
			if(!(j>0 && frame.isEmpty()))
			{
				i++;
				addFrame(play,frame,i,tmpl,resolver,w,rp);
			}
		}
	}
	
	private void addFrame(final Play play,final Frame frame,final int i,final LayoutTemplate tmpl,final Resolver resolver,final String w,final RenderProperties rp) throws CancelledException
	{
		if(currentRow.size()>=cols)
		{
			currentRow=newRow();
		}
		
		resolver.put("frame.description", frame.getDescription());
		resolver.put("frame.number", String.valueOf(i));
		// The default label is set before frame.label is read, so the resolved label is read only
		// after that default is in place.
		frame.setDefaultLabel("Frame "+String.valueOf(i));
		resolver.put("frame.label", frame.getLabel());
		// The override lasts for this frame only; the next frame sets play.name again.
		if(frame.getCustomLabel()!=null) resolver.put("play.name", frame.getCustomLabel());
		else resolver.put("play.name", play.getName());
		
		final PlayFrame pf=new PlayFrame();
		
		pf.setup(frame,i,rp);
		pf.widthSpec=w;
		pf.heightLimit=heightLimit;
		pf.font=font;
		pf.textColor=textColor;
		pf.innerColor=innerColor;
		pf.title=title;
		pf.titleFont=titleFont;
		pf.subtitle=subtitle;
		pf.subtitleFont=subtitleFont;
		pf.innerTopLeft=innerTopLeft;
		pf.itlFont=itlFont;
		pf.innerTopRight=innerTopRight;
		pf.itrFont=itrFont;
		pf.outerTopLeft=outerTopLeft;
		pf.otlFont=otlFont;
		pf.outerTopRight=outerTopRight;
		pf.otrFont=otrFont;
		pf.innerBottomLeft=innerBottomLeft;
		pf.iblFont=iblFont;
		pf.innerBottomRight=innerBottomRight;
		pf.ibrFont=ibrFont;
		pf.outerBottomLeft=outerBottomLeft;
		pf.oblFont=oblFont;
		pf.outerBottomRight=outerBottomRight;
		pf.obrFont=obrFont;

		// Resolved before it joins the row, while the resolver holds this frame's values.
		pf.resolve(tmpl, resolver);
		currentRow.add(pf);
	
	}

	/**
	 * New rows use hgap between cells and are added to this flow at once.
	 */
	private FrameRow newRow()
	{
		final FrameRow fr=new FrameRow(hgap);
		add(fr);
		return fr;
		
	}

	
	@Override
	public Primitive.Validation<? extends Plays> validate(final int maxWidth, final int maxHeight, final boolean topOfPage, final boolean bottomOfPage)
	{
		// Width is worked out again for this pass's maxWidth before the children are validated.
		this.width=processWidth(widthSpec,maxWidth);
		final Primitive.Validation r=super.validate(maxWidth, maxHeight, topOfPage, bottomOfPage);
		// When the superclass yields no result, a Validation with a null result is returned.
		if(r==null || r.getResult()==null) return new Primitive.Validation<Plays>(null);
		final Plays tmp=(Plays)r.getResult();
		tmp.height=tmp.getHeight();
		return new Validation<Plays>(tmp,r);
	}
	
	@Override
	protected void applyPosition(final Primitive p)
	{
		super.applyPosition(p);
		if(p.getY()==0) p.setY(vgap);		// Keep rows below the top gap.
	}

	
	@Override
	public void recomputeBounds()
	{
		super.recomputeBounds();
		// Uses super.getMaxY because this class's getMaxY is derived from height.
		height=super.getMaxY()-y;
	}
	
	@Override
	protected Primitive.SplitResult<? extends PrimitiveSet> splitImpl(final int availableHeight,final LayoutTemplate tmpl,final boolean topOfPage)
	{
		
		// A split that puts something on this page is used as it is.
		final Primitive.SplitResult tmp=super.splitImpl(availableHeight, tmpl, topOfPage);
		if(tmp.getPart1()!=null)
		{
			return tmp;
		}
		if(topOfPage)
		{
			// Nothing fit at the top of the page: force the first block onto this page, shrinking frames as needed
			final Plays par2=(Plays)tmp.getPart2();
			// At the top of a page, the first block is moved onto this page, and any frame taller
			// than the space is limited to it.
			final ContentBlock block=(ContentBlock)par2.primitives.remove(0);
			for(final Primitive p : block.primitives.primitives)
			{
				final PlayFrame frame=(PlayFrame)p;
				if(frame.getHeight()>availableHeight)
				{
				
					frame.constrainHeight(availableHeight);
				}
			}
			
			final Plays result = (Plays)shallowCopy();
			result.primitives=new ArrayList<Primitive>(1);
			result.add(block);
			
			result.recomputeBounds();
			
			// The remaining blocks are shifted up by the y of the new first block (209 becomes 0,
			// for example) and then placed below the forced block.
			final int offset=par2.get(0).getY();
			for(final Primitive p : par2.primitives)
			{
				p.setY(p.getY()-offset);
			}
			par2.setY(result.getMaxY());
			par2.recomputeBounds();
			
			return new SplitResult<Plays>(result,par2);
		}
		else
		{
			return tmp;
		}
	}
	
	
	/**
	 * Extent comes from the processed width, not from the children.
	 */
	@Override
	public int getMaxX() {return x+width;}
	@Override
	public int getMaxY() {return y+height;}
	

	/**
	 * Row of PlayFrames whose cells are given a common neg and scale once the row is validated.
	 */
	public static class FrameRow extends HorizontalFlow
	{
		public FrameRow(final int gap)
		{
			this.gap=gap;
		}
		
		@Override
		public Primitive.Validation<? extends FrameRow> validate(final int maxWidth,final int maxHeight,final boolean topOfPage,final boolean bottomOfPage)
		{
			// Validated as if it were never at the bottom of a page.
			final Primitive.Validation r=super.validate(maxWidth, maxHeight, topOfPage, false);
			PrimitiveSet flow= (PrimitiveSet)r.getResult();
			// The first time a row is validated at the top of a page it uses itself as the result,
			// even when the superclass returned none; the flag stops this from happening twice.
			if(topOfPage && !validated)
			{
				validated=true;
				flow=this;
			}
			if(flow!=null)
			{
				// Every cell gets the row's largest neg and smallest frame scale: scales 1.0, 0.8
				// and 0.9 all become 0.8.
				float maxNEG=0;
				double minFS=Double.MAX_VALUE;
				for(final Primitive p : flow.primitives)
				{
					maxNEG=Math.max(maxNEG, ((PlayFrame)p).getNeg());
					minFS=Math.min(minFS, ((PlayFrame)p).getFrameScale());
				}
				for(final Primitive p : flow.primitives)
				{
					((PlayFrame)p).setNeg(maxNEG);
					((PlayFrame)p).setFrameScale(minFS);
				}
				flow.recomputeBounds();
			}
			return new Validation<FrameRow>((FrameRow)flow);
		}
	}

}
