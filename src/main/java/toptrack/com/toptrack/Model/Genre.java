/*
 * Plain holder for a genre's string id and name plus an int color, each written and read through
 * its own setter and getter.
 */
package toptrack.com.toptrack.Model;

public class Genre {
    int color;
    String id;
    String name;


    public String getId() {
        return id;
    }
    public void setColor(int color) {
        this.color = color;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }


}
