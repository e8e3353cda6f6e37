/*
 * A CompositeBase subtype that reports the type name "IndexHintComposite" and version 3. It builds
 * an IndexHintComposite2 bound to itself for each requested CompositeKind, and createRestorable
 * returns those same nodes.
 */
package app.eldanex.gui;

import java.util.Map;

import t3.utils.state.CompositeBase;
import t3.utils.state.CompositeKind;
import t3.utils.state.Restorable;

public class IndexHintComposite extends CompositeBase
{
  public IndexHintComposite()
  {
  }

  /**
   * Hands the argument map unchanged to the CompositeBase constructor.
   */
  public IndexHintComposite(Map args)
  {
    super(args);
  }

  @Override
  public int getVersion()
  {
    return 3;
  }

  @Override
  public String getType()
  {
    return "IndexHintComposite";
  }

  public IndexHintComposite2 createNode(CompositeKind kind)
  {
    return new IndexHintComposite2(this, kind);
  }

  @Override
  public Restorable createRestorable(CompositeKind kind)
  {
    return createNode(kind);
  }
}
