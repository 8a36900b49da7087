package com.wellarel.fastscout.datamanagers;

/**
 * Names the data subtrees; each constant's toString returns the tree name that the manager
 * constructors assert against.
 */
public enum SubTreeType {
  MYTEAM("myteam"),
  DOCUMENTS("documents"),
  QUERY("query"),
  REPORTS("reports"),
  TOPICS("topics"),
  EXTERN("extern"),
  CUSTOMTEMPLATES("customTemplates");

  private String treeName;

  private SubTreeType(String treeName) {
    this.treeName = treeName;
  }

  @Override
  public String toString() {
    return treeName;
  }
}
