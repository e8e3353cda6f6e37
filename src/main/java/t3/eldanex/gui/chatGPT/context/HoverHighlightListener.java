/*
 * Mouse-track listener that gives a Text and its parent the hover background when the pointer
 * enters and restores the default background when it leaves. The foreground is set to the same
 * text colour in both cases.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.widgets.Text;

import eldanex.gui.chatGPT.ModelSettings;

class HoverHighlightListener extends MouseTrackAdapter {
final ChatTranscript owner;

HoverHighlightListener(ChatTranscript owner) {
    this.owner = owner;
}

@Override
public void mouseEnter(MouseEvent e) {
    // Assumes the listener is attached only to Text widgets; any other event source fails the
    // cast.
    Text text = (Text) e.getSource();
    text.getParent().setBackground(ModelSettings.HOVER_BACKGROUND);
    text.setBackground(ModelSettings.HOVER_BACKGROUND);
    text.setForeground(ModelSettings.TEXT_FOREGROUND);
}

@Override
public void mouseExit(MouseEvent e) {
    Text text = (Text) e.getSource();
    text.getParent().setBackground(ModelSettings.DEFAULT_BACKGROUND);
    text.setBackground(ModelSettings.DEFAULT_BACKGROUND);
    text.setForeground(ModelSettings.TEXT_FOREGROUND);
}
}
