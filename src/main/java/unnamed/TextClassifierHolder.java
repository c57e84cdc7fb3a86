/*
 * Holds a TextView and an optional TextClassifier override. getTextClassifier returns the override
 * once one is set; otherwise it asks the view's context for the system TextClassificationManager
 * on every call and falls back to TextClassifier.NO_OP when there is none. The constructor rejects
 * a null view.
 */
package unnamed;

import android.view.textclassifier.TextClassificationManager;
import android.view.textclassifier.TextClassifier;
import android.widget.TextView;
import androidx.core.util.Preconditions;

public final class TextClassifierHolder {
  public TextClassifier textClassifier;
  public TextView textView;
  public TextClassifierHolder(TextView _textView) {
    Preconditions.checkNotNull(_textView);
    textView = _textView;
  }

  public TextClassifier getTextClassifier() {
    if (textClassifier == null) {
      TextClassificationManager tcm = textView.getContext().getSystemService(TextClassificationManager.class);
      return tcm != null ? tcm.getTextClassifier() : TextClassifier.NO_OP;
    } else {
      return textClassifier;
    }
  }

  /**
   * Passing null brings back the lookup through the view's context.
   */
  public void setTextClassifier(TextClassifier _textClassifier) {
    textClassifier = _textClassifier;
  }
}
