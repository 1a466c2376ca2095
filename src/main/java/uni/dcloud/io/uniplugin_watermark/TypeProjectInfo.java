package uni.dcloud.io.uniplugin_watermark;

/**
 * One folder of the album server's lists: a project, or a type under a project.
 */
public class TypeProjectInfo {

    private String id;
    private String folderName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }
}
