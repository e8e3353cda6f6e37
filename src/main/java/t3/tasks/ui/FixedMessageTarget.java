/*
 * NameSelector that always reports the text it was built with and ignores every attempt to set a
 * selection.
 */
package t3.tasks.ui;

import java.util.Optional;

class FixedMessageTarget implements NameSelector
{
    final String text;

    FixedMessageTarget(final String text)
    {
        this.text = text;
    }

    @Override
    public Optional getSelection()
    {
        return Optional.of( text);
    }

    @Override
    public void setSelection( String value)
    {
    }
}
