package common;

/** Something that belongs to one named loader group. */
public interface GroupScoped {
    String getGroupName();
}
