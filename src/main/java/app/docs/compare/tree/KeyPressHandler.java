/*
 * Key listener that hands every key press to the controller's key handler, always naming the
 * controller's left view as the view concerned.
 */
package app.docs.compare.tree;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class KeyPressHandler extends KeyAdapter {

    final ComparisonController owner;


    KeyPressHandler( ComparisonController owner ) {
        this.owner = owner;
    }


    @Override
    public void keyPressed( final KeyEvent event ) {
        owner.handleKeyPress( event, owner.leftView );
    }


}
