/*
 * Solves one orientation of a widget's layout: the size lives in horizontalRun, and two dependency
 * nodes hold the start and end positions. resolveDimension picks the size by mode from the
 * available space, the wrap size, a percentage of the enclosing container or the dimension ratio.
 * resolveCenter then places the widget between its anchor targets using the container's bias.
 * getTargetNode and findTargetNode map anchors to the nodes of other widgets, connect and
 * connectWithOffset link nodes into a dependency graph, and subclasses supply the
 * orientation-specific resolution and state updates.
 */
package layout.constraint;

public abstract class ConstraintWidget implements Constrainable{
    protected ConstraintSystem.ConstraintContainer.DimensionBehavior dimensionBehaviour;
    /**
     * Selects how resolveDimension sizes the widget: 0 takes the available space, 1 uses the wrap
     * size capped by that space, 2 takes a percentage of the enclosing container, and 3 follows
     * the dimension ratio.
     */
    public int mode;
    ConstraintSystem.ConstraintContainer parent;
    RunNode parentRun;
    /**
     * Size along whichever orientation this widget serves; for the vertical widget as well, the
     * size is read and resolved here.
     */
    WidgetRun horizontalRun = new WidgetRun(this);

    public int offset = 0;

    public ConstraintWidget(ConstraintSystem.ConstraintContainer  parent) {
        this.parent = parent;
    }
    boolean resolved = false;


    /**
     * Start and end positions; in a vertical widget the top and bottom anchors map onto these.
     */
    public DependencyNode leftNode=new DependencyNode(this),rightNode=new DependencyNode(this);
  /**
   * wrapDimension is the space left between the two anchor targets after margins.
   */
  private void resolveDimension(int orientation, int wrapDimension) {
      switch (mode) {
          case 0:
              // Mode 0 takes all the available space, clamped to the container's limits.
              this.horizontalRun.resolve(clampDimension(wrapDimension,orientation));
              break;
          case 3: {
              ConstraintSystem.ConstraintContainer parent=this.parent;
              // Both dimensions depend on the ratio, nothing to resolve from
              boolean isMatch = parent.horizontalWidget.dimensionBehaviour == ConstraintSystem.ConstraintContainer.DimensionBehavior.MATCH_CONSTRAINT
                      && parent.horizontalWidget.mode == 3 && parent.verticalWidget.dimensionBehaviour == ConstraintSystem.ConstraintContainer.DimensionBehavior.MATCH_CONSTRAINT
                      && parent.verticalWidget.mode == 3;
              if (isMatch) {
                  break;
              }
              // Otherwise the size follows from the other orientation once that size is known. A
              // height of 100 with ratio 1.5 gives width 150, and for orientation 1 a width of 150
              // gives height 100. If the other side is unresolved, nothing is set.
              ConstraintWidget other=(orientation==0)?parent.verticalWidget:parent.horizontalWidget;
              if (other .horizontalRun.resolved) {
                  float dimensionRatio=parent.getDimensionRatio();
                  int value=(orientation==1)?(int)(other .horizontalRun.value /dimensionRatio+.5f):(int)(other .horizontalRun.value *dimensionRatio+.5f);
                  this.horizontalRun.resolve(value);
              }
              break;
          }
          case  1:
              // With no min or max set, a wrap size of 300 with 200 available resolves to 200.
              int value=clampDimension(this.horizontalRun.wrapValue,orientation);
              this.horizontalRun.resolve(Math.min(value,wrapDimension));
              break;
          case 2: {
              // Needs the enclosing container and its resolved size, so nothing is set at the top
              // level. 0.25 of 400 gives 100 before clamping.
              ConstraintSystem.ConstraintContainer parent=this.parent.getParent();
              if (parent!=null) {
                  DependencyNode other= (orientation==0)?parent.horizontalWidget.horizontalRun:parent.verticalWidget.horizontalRun;
                  if (other .resolved) {
                      ConstraintSystem.ConstraintContainer current=this.parent;
                      int value2=(int)(other .value*((orientation==0)?current.percentWidth:current.percentHeight)+.5f);
                      this.horizontalRun.resolve(clampDimension(value2,orientation));
                  }
              }
              break;
          }
      }

    }

    /**
     * Picks the target owner's widget by the orientation argument and returns its start or end
     * node. It returns null when the anchor has no target or its type is not one of the four
     * sides, such as baseline.
     */
    protected final DependencyNode findTargetNode(ConstraintSystem.Anchor  anchor, int orientation ) {
        ConstraintSystem.Anchor  targetAnchor = anchor.target;

        if (targetAnchor == null) {
            return null;
        }
        ConstraintWidget widget = (orientation == 0) ? targetAnchor.owner.horizontalWidget : targetAnchor.owner.verticalWidget;
        switch (targetAnchor.type) {
            case LEFT:
            case TOP:
                 return widget.leftNode;
            case RIGHT:
            case BOTTOM:
                return widget.rightNode;
        }
        return null;
    }

  abstract void resolveHorizontal();
    abstract void resolveVertical();

    /**
     * Acts only once both target nodes are resolved; the gap between them after margins sizes an
     * unsized match-constraint widget. A widget that fills the gap exactly takes both ends;
     * otherwise the leftover space is split by bias. With targets 0 and 200, margins 10, size 80
     * and bias 0.5: start 10, end 190, leftover 100, so the widget spans 60 to 140.
     */
    protected void resolveCenter(Constrainable constrainable, ConstraintSystem.Anchor  anchor1, ConstraintSystem.Anchor  anchor2, int orientation) {
        DependencyNode target1=getTargetNode(anchor1);
        DependencyNode target2=getTargetNode(anchor2);

        if(target1.resolved && target2.resolved){
            int start = target1.value + anchor1.getMargin();
            int end = target2.value  -anchor2.getMargin();
            int caculatedWidth =(end-start);
            if (!this.horizontalRun.resolved && this.dimensionBehaviour == ConstraintSystem.ConstraintContainer.DimensionBehavior.MATCH_CONSTRAINT) {
                resolveDimension(orientation, caculatedWidth);
            }

            if (this.horizontalRun.resolved){
                int realAvailable;
                if (this.horizontalRun.value ==caculatedWidth) {
                    this.leftNode.resolve(start);
                    this.rightNode.resolve(end);
                    return;
                }
                float bias = orientation==0?parent.getHorizontalBias():parent.getVerticalBias();

                // When both anchors target the same node, margins are dropped and the widget is
                // centred on it: a node at 100 and size 40 give 80 to 120.
                if (target1 == target2) {
                    start =target1.value;
                    end = target2.value;
                    bias = .5f;
                }

                realAvailable=(end-start)-this.horizontalRun.value;
                this.leftNode.resolve((int) (start + .5f + ( realAvailable*bias)));
                this.rightNode.resolve(this.leftNode.value + this.horizontalRun.value);
            }
        }
    }
    /**
     * Unlike findTargetNode, it takes the widget from the anchor type rather than an orientation
     * argument, and a baseline target maps to the vertical widget's baseline node.
     */
    protected final DependencyNode getTargetNode(ConstraintSystem.Anchor  anchor ) {
        ConstraintSystem.Anchor  targetAnchor = anchor.target;

        if (targetAnchor == null) {
            return null;
        }
        ConstraintSystem.ConstraintContainer container = targetAnchor.owner;
        switch (targetAnchor.type) {
            case LEFT:
                return container.horizontalWidget.leftNode;
            case RIGHT:
                return container.horizontalWidget.rightNode;
            case TOP:
                return container.verticalWidget.leftNode;
            case BOTTOM:
                return container.verticalWidget.rightNode;
            case BASELINE:
                return container.verticalWidget.baseline;
        }
        return null;
    }

    abstract boolean isSplit();

    public long getResolvedOffset(){
        // Gives the run's value once resolved and 0 before.
        return horizontalRun.resolved ?horizontalRun.value:0;
    }
    protected void onAnchorUpdated(Constrainable dest) {
    }

    @Override
    public abstract void applyTo(Constrainable dest);

    public boolean isResolved() {
        return resolved;
    }
    
    enum Alignment {
        NONE, START, END, CENTER
    }
    protected Alignment alignment = Alignment.NONE;

    /**
     * Records the link in both directions: the first node gains the second as a target with a
     * fixed margin, and the second lists the first as a dependency.
     */
    protected final void connect(DependencyNode dependencyNode, DependencyNode dependencyNode2, int i) {
        dependencyNode.targets.add(dependencyNode2);
        dependencyNode.margin = i;
        dependencyNode2.dependencies.add(dependencyNode);
    }
    /**
     * Instead of a fixed margin, stores a factor and the run the margin depends on, and registers
     * the node as a dependency of that run as well.
     */
    protected final void connectWithOffset(DependencyNode dependencyNode, DependencyNode dependencyNode2, int i, WidgetRun horizontalRun) {
        dependencyNode.targets.add(dependencyNode2);
        dependencyNode.targets.add(this.horizontalRun);
        dependencyNode.marginFactor = i;
        dependencyNode.marginDependency = horizontalRun;
        dependencyNode2.dependencies.add(dependencyNode);
        horizontalRun.dependencies.add(dependencyNode);
    }

    protected void onResolved(Constrainable dest) {
    }


    /**
     * A positive max replaces the min step, so the min applies only when the max is 0 or less.
     * With min 50 and max 300 a value of 20 stays 20, while with max 0 it becomes 50; height
     * follows the same steps.
     */
    protected final int clampDimension(int i, int orientation) {

            if (orientation == 0) {
                int maxWidth = this.parent.maxWidth;
                int max = Math.max(this.parent.minWidth, i);
                if (maxWidth > 0) {
                    max = Math.min(maxWidth, i);
                }
                if (max != i) {
                    i = max;
                }
            } else {
                int maxDimension = this.parent.maxHeight;
                int max = Math.max(this.parent.minHeight, i);
                if (maxDimension > 0) {
                    max = Math.min(maxDimension, i);
                }
                if (max != i) {
                    return max;
                }
            }
            return i;

    }

  abstract  void updateState();

}
