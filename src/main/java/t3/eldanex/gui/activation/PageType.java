package t3.eldanex.gui.activation;

/**
 * The steps of the activation wizard, as its footer lists them; a page's name is its step's text.
 */
public enum PageType {
  /**
   * These texts are shown in the footer and also serve as page names, so changing one renames a
   * page.
   */
  Eula("License agreement"),
  ProductActivation("Product activation"),
  AuthenticationManager("Authentication manager"),
  LoginPage("Sign in"),
  Finish("Finish");

  private final String text;

  PageType(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
