/*
 * Represents a container that lays out child form objects in a row or a column. The constructor
 * builds the children through the factory, using a context map that carries this frame's size,
 * size mode, resolution, frame visibility and tape width. determineContentSize adds up the
 * children's sizes. setBounds then places the children end to end inside the bounds it is given
 * and can stretch the last child to the far edge. Drawing and page changes are passed to every
 * child before the frame handles them itself.
 */
package com.epson.lwprint.sdk.formdata;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectDataFrame extends ObjectData {
    /**
     * Children in description order; this order sets both their layout position and their draw
     * order.
     */
    private List<ObjectData> mChildren;
    private ObjectData.LayoutDirection mLayoutDirection;

    public ObjectDataFrame(Map<String, Object> objectInfo, Map<String, Object> contextInfo, ObjectDataFactory factory) {
        super(objectInfo, contextInfo);

        // A missing or unrecognized direction becomes Horizontal.
        mLayoutDirection = Utils.getEnumValue(ObjectData.LayoutDirection.class, (String) objectInfo.get("LWLayoutDirection"));
        if (mLayoutDirection == null) {
            mLayoutDirection = ObjectData.LayoutDirection.Horizontal;
        }

        List<Object> childFrames = (List<Object>) objectInfo.get(ObjectDataConstants.LWFrames);

        List<ObjectData> childObjects = new ArrayList<ObjectData>();
        if (childFrames != null) {
            // The context is copied so that the entries for the children do not change the
            // parent's map or the maps of sibling frames.
            Map<String, Object> contextForChild = new HashMap<>(contextInfo);

            // The children take this frame's content size as their base width and height.
            SizeF size = getContentSize();
            contextForChild.put(Consts.ObjectParameterBaseWidth, size.width);
            contextForChild.put(Consts.ObjectParameterBaseHeight, size.height);
            contextForChild.put(Consts.ObjectParameterSizeMode, getFrameSizeMode());
            contextForChild.put(Consts.ObjectParameterResolution, getResolution());
            contextForChild.put(Consts.ObjectParameterShowFrame, shouldShowFrame());
            contextForChild.put(Consts.ObjectParameterTapeWidth, getTapeWidth());

            for (Object childFrame : childFrames) {
                Map<String, Object> childFrameMap = (Map<String, Object>) childFrame;
                // Descriptions the factory cannot build return null and are dropped, so they take
                // no space in the layout.
                ObjectData childObj = factory.create(childFrameMap, contextForChild);
                if (childObj != null) {
                    childObjects.add(childObj);
                }
            }
        }
        this.mChildren = childObjects;
    }

    @Override
    public void drawContent(Canvas canvas) {
        // Children are drawn first, then the frame's own drawing from the superclass on top of
        // them.
        for (ObjectData child : mChildren) {
            child.drawContent(canvas);
        }
        super.drawContent(canvas);
    }

    @Override
    protected SizeF determineContentSize() {
        SizeF determinedSize = new SizeF();

        if (mLayoutDirection == ObjectData.LayoutDirection.Horizontal) {
            for (ObjectData objData : mChildren) {
                SizeF objSize = objData.getDeterminedContentSize();
                determinedSize.width += objSize.width;
                determinedSize.height = Math.max(determinedSize.height, objSize.height);
            }
        } else if (mLayoutDirection == ObjectData.LayoutDirection.Vertical) {
            for (ObjectData objData : mChildren) {
                SizeF objSize = objData.getDeterminedContentSize();
                determinedSize.width = Math.max(determinedSize.width, objSize.width);
                determinedSize.height += objSize.height;
            }
        }

        return determinedSize;
    }


    @Override
    public void setBounds(RectF bounds) {
        super.setBounds(bounds);

        // Children are placed one after another from the top-left corner. Each child takes its
        // determined size along the direction and the frame's full extent across it.
        float currentX = bounds.left;
        float currentY = bounds.top;

        // set bounds to each children
        for (ObjectData child : mChildren) {
            SizeF size = child.getDeterminedContentSize();
            RectF childBounds;
            if (mLayoutDirection == ObjectData.LayoutDirection.Horizontal) {
                // For example, frame bounds of left 0 and width 100 with child widths 30 and 20
                // give spans of 0 to 30 and 30 to 50 before the last child is stretched.
                childBounds = new RectF(currentX, currentY, currentX + size.width, currentY + bounds.height());
                currentX = currentX + size.width;

            } else {
                childBounds = new RectF(currentX, currentY, currentX + bounds.width(), currentY + size.height);
                currentY = currentY + size.height;


            }
            child.setBounds(childBounds);
        }

        // The last child's far edge is moved to the frame's edge, so in that example the second
        // child ends up spanning 30 to 100. setBounds is called again so that the child can redo
        // its own layout.
        if (mChildren.size() > 0 && adjustsBoundsOfLastChild()) {
            ObjectData lastChild = mChildren.get(mChildren.size()-1);
            RectF lastBounds = lastChild.getBounds();
            if (mLayoutDirection == ObjectData.LayoutDirection.Horizontal) {
                lastBounds.right = bounds.right;
            } else {
                lastBounds.bottom = bounds.bottom;
            }
            lastChild.setBounds(lastBounds);
        }

    }

    @Override
    public void setPage(int page) {
        // Every child receives the page before the frame does.
        for (ObjectData child : mChildren) {
            child.setPage(page);
        }
        super.setPage(page);
    }

    // true if the last child should be stretched to the end of this frame's bounds.
    protected boolean adjustsBoundsOfLastChild() {
        return true;
    }
}
