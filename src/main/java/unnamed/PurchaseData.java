/*
 * Holds a purchase token, created only through newBuilder so that build can refuse a missing
 * token.
 */
package unnamed;

public final class PurchaseData {
  public static final class Builder {
    public String token;

    private Builder() {
    }

    public PurchaseData build() {
      // Only null is rejected; an empty token still builds.
      if (token == null)
        throw new IllegalArgumentException("Purchase token must be set");

      PurchaseData data = new PurchaseData();
      data.token = token;
      return data;
    }

    public Builder setToken(String token) {
      this.token = token;
      return this;
    }
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public String token;

  private PurchaseData() {
  }

  /*
   * Token of the purchase.
   */
  public String getToken() {
    return token;
  }
}
