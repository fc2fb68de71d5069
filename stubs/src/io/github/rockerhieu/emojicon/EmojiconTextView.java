/*
 * Stands in for EmojiconTextView (rockerhieu emojicon), which no package registry serves.
 * A replacement written for this project: a plain TextView, as the platform draws emoji itself.
 */
package io.github.rockerhieu.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
