/*
 * Draws a line chart of the samples in a GraphModel inside a bordered white area, with value
 * labels down a left margin. paintComponent clears the panel and finds the largest sample with
 * getMax. It passes that maximum to paintDisplay, which scales every sample against it. It then
 * picks a label step and writes labels from zero upward. The model must be set before painting,
 * and setModel swaps it and requests a repaint.
 */
package com.dorbevel.gui;

import java.awt.Color;

public class Graph extends javax.swing.JPanel  {
    private GraphModel model;
    /**
     * Factor by which the label step grows; with 2 the step runs 1, 2, 4, 8 and so on.
     */
    private int magnitudeYBase;

    public Graph(GraphModel model) {
        magnitudeYBase = 2;
        this.model = model;
    }

    public void setModel(GraphModel model) {
        this.model = model;
        repaint();
    }

    public void paintComponent(java.awt.Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        final float max = getMax(model, 0, model.getSampleCount());
        // The 40-pixel left margin leaves room for the right-aligned axis labels drawn later.
        final int xPreSpacing = 40;
        final int xPostSpacing = 6;
        final int yPreSpacing = 6;
        final int yPostSpacing = 6;
        final int displayHeight = getHeight() - yPreSpacing - yPostSpacing;
        // paint display
        paintDisplay(
            g,
            xPreSpacing,
            yPreSpacing,
            getWidth() - (xPreSpacing + xPostSpacing),
            displayHeight,
            max
        );
        java.awt.FontMetrics metrics = getFontMetrics(getFont());
        // adjusting density
        float magnitudeY = 1f;
        float densityY;
        
        // For a maximum below 1 the spacing is made huge, so at most the label for 0 is drawn; a
        // maximum of 0 draws no label at all.
        if (max < 1f) {
            densityY = 100000000f;
        } else {
            // The step doubles until labels are at least 30 pixels apart: with max 100 and
            // displayHeight 200, step 1 gives 2 px, and step 16 gives 32 px, which stops the loop.
            while ((densityY = (magnitudeY /  max) * (float) displayHeight) < 30f) {
                magnitudeY *= (float) magnitudeYBase;
            }
        }
        
        // paint axis
        float yPos = displayHeight + 10f;
        g.setColor(java.awt.Color.black);
         
        // Labels start near the bottom edge and move up by the pixel spacing for each step until
        // the value reaches the maximum.
        for (float y = 0f; y < max; y += magnitudeY) {
            String label = model.getYLabel(y);
            int xLabelStart = xPreSpacing - 2 - metrics.stringWidth(label);
            g.drawString(
                label,
                xLabelStart,
                (int) (yPos) - metrics.getHeight() / 2
            );
            yPos -= densityY;
        }
        
    }

    public void paintDisplay(
        java.awt.Graphics g,
        int startX,
        int startY,
        int width,
        int height,
        float max
    ) {
        // clear background
        g.setColor(Color.white);
        g.fillRect(startX, startY, width, height);
        // paint samples
        float sampleWidth = width / (model.getSampleCount() - 1f);
        
        for (int i = 0; i < model.getSampleCount() - 1; i++) {
            // The first and last segments are pinned to 0 and width-1 so that rounding leaves no
            // gap at either end.
            int fromX = i == 0 ? 0 : (int) (sampleWidth * (float) i);
            int toX = i == model.getSampleCount() - 2 ? width - 1 : (int) (sampleWidth * (float) (i + 1));
            // The fallback of 1 avoids dividing by zero when no sample is above 0.
            float scaleMax = max > 0f ? max : 1f;
            // Screen y grows downward, so values are inverted: with max 100 and height 200, a
            // sample of 25 maps to 150 and the maximum maps to 0.
            int fromY = (int) ((float) height - (getSample(i) / scaleMax) * (float) height);
            int toY = (int) ((float) height - (getSample(i + 1) / scaleMax) * (float) height);
            g.setColor(getForeground());
            g.drawLine(
                startX + fromX,
                startY + fromY,
                startX + toX,
                startY + toY
            );
        }
        
        // draw axis
        g.setColor(Color.black);
        // These four lines draw the border around the plotting area.
        g.drawLine(startX, startY, startX + width, startY);
        g.drawLine(startX, startY, startX, startY + height);
        g.drawLine(startX, startY + height, startX + width, startY + height);
        g.drawLine(startX + width, startY, startX + width, startY + height);
    }

    /**
     * Subclasses can override this to change the plotted values, but getMax still reads the raw
     * model samples for scaling.
     */
    protected float getSample(int pos) {
        return model.getSample(pos);
    }

    /**
     * Starts at 0, so negative samples never become the maximum, and an empty range returns 0.
     */
    public static float getMax(GraphModel model, int start, int end) {
        float max = 0f;
        
        for (int i = start; i < end; i++) {
            float current = model.getSample(i);
            
            if (current > max) {
                max = current;
            }
        }
        
        return max;
    }
}
