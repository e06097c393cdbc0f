package toptrack.com.toptrack.Model;

/**
 * Name, image URL and id are filled by setters; the id stays 0 until setGenereId runs.
 */
public class Category {

    private String genre;
    private String status;
    private String imageUrl;
    private int genere_id;


    public String getImageUrl() {
        return imageUrl;
    }

    public void setGenereId(int genere) {
        this.genere_id = genere;
    }

    public void setImageUrl(String url) {
        this.imageUrl = url;
    }

    public String getGenre(){
        return genre;
    }

    public void setGenre(String name) {
        this.genre = name;
    }

    public  int getGenereId() {
        return genere_id;
    }
}
