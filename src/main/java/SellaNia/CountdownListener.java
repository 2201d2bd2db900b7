package SellaNia;

import javax.microedition.lcdui.Graphics;

/**
 * Supplied by the caller: Countdown draws all its text through it, and getLocale selects the
 * strings file.
 */
public interface CountdownListener {

    /**
     * Выводит строку на экран.
     *
     * @param  g         ссылка на графический контекст
     * @param  x         абсцисса опорной точки строки
     * @param  y         ордината опорной точки строки
     * @param  type      идентификатор типа строки
     * @param  text      строка
     * @param  anchor    опорная точка
     */
    void drawText( Graphics g, int x, int y, byte type, String text, int anchor );

    /**
     * Возвращает код текущего языка сообщений.
     *
     * @return текущий язык сообщений
     */
    byte getLocale();

}
