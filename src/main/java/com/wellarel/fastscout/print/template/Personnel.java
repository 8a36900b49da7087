package com.wellarel.fastscout.print.template;

import com.wellarel.commons.print.template.ContentBlock;
import com.wellarel.commons.print.template.HorizontalFlow;
import com.wellarel.commons.print.template.LayoutTemplate;
import com.wellarel.commons.print.template.Primitive;
import com.wellarel.commons.print.template.PrimitiveSet;
import com.wellarel.commons.print.template.Resolver;
import com.wellarel.commons.print.template.VerticalFlow;
import com.wellarel.commons.util.CancelledException;

import java.awt.Graphics2D;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;

@SuppressWarnings({"rawtypes", "unchecked"})
public class Personnel extends PrimitiveSet {
  
  @Attribute(name="width", required=false)
  public String widthSpec = null;
  
  @Primitive.CopyValidated
  public int width = 0;
  
  @Attribute(required=false)
  public int height = 0;
  
  @Attribute(required=false)
  public int gap = 0;
  
  @Attribute(required=false)
  public String numberOfColumns = "1";
  
  @Attribute(required=false)
  public int hgap = 0;
  
  @Attribute(required=true)
  public String players;
 
  @Primitive.CopyValidated
  private String[] playerArray;
  
  @Primitive.CopyValidated
  private ArrayList<ContentBlock> blocks = new ArrayList<ContentBlock>();

  @Primitive.CopyValidated
  private Integer cols;
  
  @Primitive.CopyValidated
  private PersonnelRows layout;
  
  public Personnel() {
  }

  public Personnel(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  @Override
  public void validateImpl(LayoutTemplate template, Resolver resolver, int ancestorWidth) throws CancelledException {
    // if the width was not specified, use the leftover space
    if (width < 1) {
      // A non-positive width acts as a right margin. With ancestorWidth 500 and x 20, width 0
      // gives 480 and width -10 gives 470.
      width = ancestorWidth - x + width;
    }
    
    playerArray = resolver.resolveStringArray(players);

    Integer cols = resolver.resolveInteger(numberOfColumns);
    if (cols == null || cols < 1) {
      cols = 1;
    }
    // Integer division drops any remainder. With width 480, 3 columns and hgap 12, each column is
    // (480 - 24) / 3 = 152.
    final int colWidth = (width - ((cols - 1) * hgap)) / cols;

    int blockY = y;
    int rowHeight = 0;
    for (int index = 0; index < playerArray.length; index++) {
      // gather up the blocks for this row
      if ((index % cols) == 0) {
        // first on a row
        blockY += rowHeight;
        // The new row starts below the tallest block of the previous row. That block's height
        // already includes gap.
        rowHeight = 0;
      }

      /*
       * Set the current player in the resolver and also stash the
       * current player's data.  Then instantiate the row's block and have it
       * resolve any resolvables passing in the resolver
       */
      resolver.put("player", resolver.getDataTree("topic").getDataTree(playerArray[index]));
      ContentBlock block = new ContentBlock((
          x + ((index % cols) * (colWidth + hgap))), blockY, colWidth, 0);
      // Each player gets fresh copies of the primitives, so resolving one block never changes
      // another block or the template.
      block.primitives = new PrimitiveSet();
      for (Primitive prim : primitives) {
        block.primitives.add(prim.copy());
      }

      /*
       * Validate the block thereby distributing the player
       * and column width
       */
      block.validate(template, resolver, colWidth);
      block.height = block.primitives.getHeight();
      rowHeight = Math.max(rowHeight, (block.height + gap));
      blocks.add(block);
    }

    // With no players, blockY stays at y and rowHeight stays 0, so height becomes 0.
    this.height = blockY + rowHeight - y;

  }

  @Override
  public Primitive resolve(LayoutTemplate template, Resolver resolver) throws CancelledException {
    super.resolve(template, resolver);
    playerArray = resolver.resolveStringArray(players);

    cols = resolver.resolveInteger(numberOfColumns);
    if (cols == null || cols < 1) {
      cols = 1;
    }
    // Integer percent: 3 columns give "33%", so the row total can fall short of 100%.
    String blockWidth = 100 / cols + "%";
    layout = new PersonnelRows();
    layout.gap = gap;

    HorizontalFlow hf = null;
    for (int index = 0; index < playerArray.length; index++) {
      // first one in the row?  Allocate a new horizontal flow.
      if ((cols > 1) && (index % cols) == 0) {
        hf = new HorizontalFlow();
        hf.gap = hgap;
        layout.add(hf);
      }

      ContentBlock block = new ContentBlock(blockWidth);
      block.primitives = new PrimitiveSet();
      for (Primitive primitive  : primitives) {
        block.primitives.add(primitive.copy());
      }

      resolver.put("player", resolver.getDataTree("topic").getDataTree(playerArray[index]));
      block.resolve(template, resolver);
      blocks.add(block);
      if (cols > 1) {
        hf.add(block);
      } else {
        layout.add(block);
      }
    }

    return this;
  }

  @Override
  protected PrimitiveSet resolvePrimitives(LayoutTemplate template, Resolver resolver) {
    return this;
  }

  @Override
  public Primitive.Validation<Personnel> validate(int podWidth, int podHeight, boolean splittable, boolean podMaxYExtendsContent) {
    if (widthSpec != null) {
      width = processWidth(widthSpec, podWidth);
    }
    
    int frameWidth = width;
    if (width < 1) {
      // if the width was not specified, use the leftover space
      frameWidth = (podWidth - x + width);
    }
    
    // Now ask the rows (blocks) to validate
    Validation cv = layout.validate(frameWidth, podHeight - y, splittable && (y == 0),
            podMaxYExtendsContent);
    if (cv.isEmpty()) {
      // returns an empty validation indicating that there isn't room for any content (0 height)
      return new Validation<Personnel>(null, cv);
    }

    PersonnelRows rows = (PersonnelRows) cv.getResult();

    // The rows that fit go on a copy, and this instance keeps its unsplit state for the remainder.
    if (!cv.isComplete()) {
      // returns an incomplete validation indicating that there is room for some content
      Personnel personnel = (Personnel) autoCopyFields(true);
      personnel.layout = rows;
      personnel.height = rows.getHeight();
      personnel.validated = true;
      return new Validation<Personnel>(personnel, cv);
    }

    // returns a complete validation indicating that there is room for all content
    this.height = rows.getHeight();
    validated = true;
    return new Validation<Personnel>(this);    
  }

  @Override
  public int getMaxX() {
    return x + width;
  }

  @Override
  public int getMaxY() {
    return y + height;
  }
  
  @Override
  public void render(Graphics2D graphic, LayoutTemplate template, int podWidth) {
    if (layout != null) {
      // The rows lay out relative to the origin, so the translation is undone to leave the
      // graphics state as it was found.
      graphic.translate(x, y);
      layout.render(graphic, template, width);
      graphic.translate(-x, -y);
    } else {
      for (ContentBlock block : blocks) {
        block.render(graphic, template, width);
      }
    }
  }
  
  public ArrayList<ContentBlock> getBlocks() {
    return blocks;
  }

  private void copyBlocks(ArrayList<ContentBlock> copyBlocks, int startBlock, int endBlock, int yOffset) {
    for (int index = startBlock; index < endBlock; index++) {
      ContentBlock block = blocks.get(index).copy();
      // adjust the block's y position to reflect the offset layout start
      block.setY(block.getY() - yOffset);
      copyBlocks.add(block);
    }
  }
  
  /**
   * Perform the splitting algorithm.
   */
  @Override
  protected Primitive.SplitResult<Personnel> splitImpl(int cutY, LayoutTemplate template, boolean splittable) {
    int splitIndex;
    // Finds the first block that extends past the cut. Blocks before it go whole into part 1.
    for (splitIndex = 0; splitIndex < blocks.size(); splitIndex++) {
      if (blocks.get(splitIndex).getMaxY() > cutY) {
        break;
      }
    }
    // Every block ends at or above the cut, so all content fits and there is no part 2.
    if (splitIndex == blocks.size()) {
      return new SplitResult<Personnel>(this, null);
    }

    Personnel personnel1 = (Personnel) this.shallowCopy();
    Personnel personnel2 = (Personnel) this.shallowCopy();

    personnel1.blocks = new ArrayList<ContentBlock>(splitIndex + 1);
    personnel2.blocks = new ArrayList<ContentBlock>(blocks.size() - splitIndex);

    copyBlocks(personnel1.blocks, 0, splitIndex, 0);

    // If we are splitable, and the first block to split is the first
    // block in the personnel, then we're free to split anywhere
    // we want right down to a zero-height result set...
    SplitResult<? extends ContentBlock> blockSplit =
        blocks.get(splitIndex).split(cutY, template, splittable && (splitIndex == 0));

    int part2Y = blocks.get(splitIndex).getY();
    int part2Offset = part2Y;

    // The block content didn't split
    if (blockSplit.getPart2() == null) {
      personnel1.blocks.add(blocks.get(splitIndex).copy());
      // Make this the layout's bottom
      part2Y = part2Offset = blocks.get(splitIndex).getMaxY() + gap;
      splitIndex = splitIndex + 1;
    }
    // The block content did split
    else {
      if (blockSplit.getPart1() != null) {
        // First bit is on part 1
        personnel1.blocks.add(blockSplit.getPart1());
        splitIndex = splitIndex + 1;

        ContentBlock splitBlock = blockSplit.getPart2();
        // The remainder of the split block sits gap below part 2's top.
        splitBlock.setY(gap);
        personnel2.blocks.add(splitBlock);
        if (splitIndex < blocks.size()) {
          // The offset shifts later blocks to follow the remainder. With the next block at 300,
          // the remainder's maxY at 80 and gap 10, the offset is 300 - 90 = 210, so that block
          // lands at 90.
          part2Offset = blocks.get(splitIndex).getY() - (splitBlock.getMaxY() + gap);
        } else {
          part2Offset = this.height - (splitBlock.getMaxY() + gap);
        }

        part2Y = part2Y + blockSplit.getPart1().getHeight();
      }
    }

    if (splitIndex < blocks.size()) {
      copyBlocks(personnel2.blocks, splitIndex, blocks.size(), part2Offset);
    }

    // Return a part 1 that has a non-zero amount of content
    if (personnel1.blocks.size() == 0) {
      // A part with no blocks is returned as null rather than as an empty frame.
      personnel1 = null;
    } else {
      personnel1.height = personnel1.blocks.get(splitIndex - 1).getMaxY();
      personnel1.validated = true;
    }

    // Return a part 2 that has a non-zero amount of content
    if (personnel2.blocks.size() == 0) {
      personnel2 = null;
    } else {
      personnel2.setY(part2Y);
      personnel2.height = this.height - part2Offset;
      personnel2.validated = true;
    }

    SplitResult<Personnel> result = new SplitResult<Personnel>(personnel1, personnel2);

    return result;
  }

  @SuppressWarnings({"unchecked"})
  public static class PersonnelRows extends VerticalFlow {

    public PersonnelRows() {
    }

    @Override
    protected int minSpaceAllowance() {
      return 36;
    }
  }

}
