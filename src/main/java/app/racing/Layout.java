/*
 * Screen positions fixed once from Display2's size; rows stack from a panel top 104 pixels above
 * the bottom.
 */
package app.racing;

interface Layout {

    int halfWidth = Display2.screenWidth >> 1;
    int panelWidth = Display2.screenWidth - 4;
    int centerX = Display2.screenWidth >> 1;
    int panelTop = Display2.screenHeight - 104;
    // More top positions                
    int row1 = panelTop + 1;
    int row2 = row1 + 60;
    int row3 = row2 + 1;
}
