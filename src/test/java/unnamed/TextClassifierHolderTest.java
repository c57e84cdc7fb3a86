/*
 * Checks that TextClassifierHolder returns the classifier from the view context's
 * TextClassificationManager until one is set on it directly, and that setting null brings back the
 * manager's classifier.
 */
package unnamed;

import static org.junit.Assert.assertSame;

import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextClassifierHolderTest {
    @Test
    public void answersTheSystemClassifierUntilOneIsSetAndNullRestoresIt() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        TextClassificationManager manager = view.getContext().getSystemService(TextClassificationManager.class);
        // NO_OP is installed as the manager's classifier, so assertSame can check the very
        // instance returned.
        TextClassifier system = TextClassifier.NO_OP;
        manager.setTextClassifier(system);
        TextClassifierHolder holder = new TextClassifierHolder(view);
        assertSame(system, holder.getTextClassifier());

        // An empty anonymous TextClassifier compiles because every method of the interface has a
        // default.
        TextClassifier own = new TextClassifier() { };
        holder.setTextClassifier(own);
        assertSame(own, holder.getTextClassifier());

        holder.setTextClassifier(null);
        assertSame(system, holder.getTextClassifier());
    }
}
