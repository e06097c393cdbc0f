package toptrack.com.toptrack.Model;

/**
 * Name, image URL and id are filled by setters; the id stays 0 until setGenreId runs.
 */
public class Category {

    private String genre;
    private String status;
    private String imageUrl;
    private int genreId;


    public String getImageUrl() {
        return imageUrl;
    }

    public void setGenreId(int genreId) {
        this.genreId = genreId;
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

    public  int getGenreId() {
        return genreId;
    }
}
