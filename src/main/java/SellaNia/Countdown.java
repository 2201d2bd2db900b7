package SellaNia;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static countdown timer plus text popups drawn through a listener in the listener's language.
 */
public final class Countdown {

	/** Слушатель, выводящий строки и сообщающий язык. */
	private static      CountdownListener listener;

	/** Количество строк текста в первом блоке попапа. */
	private static final int NUM_INFO_STRINGS = 6;

	/** Интервал между строками. */
	private static     int lineSpacing;

	/** Массив строк на заданном языке. */
	private static     String[] strings;

	/** Код текущего загруженного языка. */
	private static     byte loadedLocale;

	/** Текущее значение таймера. */
	static    long startTime = -1, pausedTotal = 0, pauseStart = -1, lastTick = -1;

	/** Длительность таймера в миллисекундах. */
	static     int durationMs;

	/** Иконка блокировки. */
	private static Image lockImage;

	//##############################################################################

	/**
	 * Передает обработчику ссылку на слушатель.
	 *
	 * @param  listener слушатель
	 */
	public static void setListener( CountdownListener listener ) {
		Countdown.listener = listener;
	} //

	/**
	 * Задает интервал между строками текста.
	 *
	 * @param  lineSpacing интервал между строками текста
	 */
	public static void setDuration( int lineSpacing ) {
		// Despite the method name, this only sets the vertical step between text lines.
		Countdown.lineSpacing = lineSpacing;
	} //

	/**
	 * Отображает надпись таймера.
	 *
	 * @param  g         ссылка на графический контекст
	 * @param  x         абсцисса левого верхнего угла окна с текстом
	 * @param  y         ордината левого верхнего угла окна с текстом
	 * @param  width     ширина окна с текстом
	 * @param  height    высота окна с текстом
	 * @param  textX     смещение точки вывода текста по абсциссе
	 * @param  textY     смещение точки вывода текста по ординате
	 * @param  bgColor   цвет фона
	 * @param  fgColor   цвет рамки
	 */
	public static void drawLabel( Graphics g, int x, int y, int width, int height, int textX, int textY, int bgColor, int fgColor ) {

		// A negative bgColor skips both the fill and the frame.
		if( bgColor >= 0 ) {
			// заливаем фон окна
			g.setColor( bgColor );
			g.fillRect( x, y, width, height );
		} //endif

		if( bgColor >= 0 ) {
			// рисуем рамку окна
			g.setColor( fgColor );
			// drawRect covers width+1 by height+1 pixels, hence the -1.
			g.drawRect( x, y, width - 1, height - 1 );
		} //endif

		if ( listener != null ) {
			// получаем строку таймера
			StringBuffer info = new StringBuffer().append( getString( 0 ) );
			// String 0 followed by whole remaining seconds.
			info.append( getRemainingSeconds() );
			// выводим строку таймера
			listener.drawText( g, x + textX, y + textY, (byte)0, info.toString(), Graphics.TOP | Graphics.LEFT );
		} //endif

	} //enddef

	public static void drawPanel( Graphics g, int x, int y, int width, int height, int textY1, int textY2, int bgColor, int fgColor, boolean timerState ) {
		drawPanelWithOptions( g, x, y, width, height, textY1, textY2, bgColor, fgColor, timerState, true );
	} //enddef

	/**
	 * Отображает попап с информацией.
	 *
	 * @param  g         ссылка на графический контекст
	 * @param  x         абсцисса левого верхнего угла попапа
	 * @param  y         ордината левого верхнего угла попапа
	 * @param  width     ширина попапа
	 * @param  height    высота попапа
	 * @param  textY1    смещение по ординате первого блока строк
	 * @param  textY2    смещение по ординате второго блока строк
	 * @param  bgColor   цвет фона
	 * @param  fgColor   цвет рамки
	 * @param  timerState задает, какая подсказка выводится слева, а какая справа
	 * @param  drawFrame если <code>true</code>, рисуем рамку с фоном
	 */
	private static void drawPanelWithOptions( Graphics g, int x, int y, int width, int height, int textY1, int textY2, int bgColor, int fgColor, boolean timerState, boolean drawFrame ) {

		if ( drawFrame ) {
			// заливаем фон окна
			g.setColor( bgColor );
			g.fillRect( x, y, width, height );

			// рисуем рамку окна
			g.setColor( fgColor );
			g.drawRect( x, y, width - 1, height - 1 );
		} //endif

		if ( listener == null )
			return;

		// рисуем первый блок информации
		for( int i = 0; i < NUM_INFO_STRINGS; ++i )
			listener.drawText( g, x + width / 2, y + textY1 + i * lineSpacing, (byte)1, getString( 1 + i ), Graphics.HCENTER | Graphics.TOP );

		// рисуем второй блок информации
		for( int i = 0; i < 2; ++i )
			listener.drawText( g, x + width / 2, y + textY2 + i * lineSpacing, (byte)2, getString( 7 + i ), Graphics.HCENTER | Graphics.TOP );

		// выводим подсказки
		// рисуем левую кнопку
		listener.drawText( g, x + 2, y + height - 2, timerState ? (byte)3 : (byte)4, timerState ? getString( 11 ) : getString( 12 ), Graphics.LEFT | Graphics.BOTTOM );
		// рисуем правую кнопку
		listener.drawText( g, x + width - 2, y + height - 2, timerState ? (byte)4 : (byte)3, timerState ? getString( 12 ) : getString( 11 ), Graphics.RIGHT | Graphics.BOTTOM );

	} //enddef

	/**
	 * Загружает массив строк текста на указанном языке.
	 *
	 * @param  locale код языка сообщений
	 */
	private static void loadStrings( byte locale ) {

		// Reloads only when the language changes or nothing has been loaded yet.
		if ( ( locale == loadedLocale ) && ( strings != null ) )
			return;

		strings = new String[ 24 ];

		InputStream in = null;

		try {
			in = "".getClass().getResourceAsStream( "/chep_" + getLocaleCode( locale ) );

			int count = 0;
			byte[] buffer = new byte[ 50 ];
			StringBuffer strBuf = new StringBuffer();
			// Bytes are decoded as ISO-8859-1, one char per byte, so the file's line breaks are
			// plain bytes.
			while( ( count = in.read( buffer ) ) > 0 )
				strBuf.append( new String( buffer, 0, count, "ISO-8859-1" ) );

			int i = 0;
			int str = 0;
			// после каждой найденной строки буфер укорачивается и поиск идет с начала
			while( i < strBuf.length() ) {
				if ( strBuf.charAt( i ) == '\n' ) {
					int dl = ( ( i != 0 ) &&
						( strBuf.charAt( i - 1 ) == '\r' ) ) ? 1 : 0;

					strings[ str++ ] = strBuf.toString().substring( 0, i - dl );
					strBuf.delete( 0, i + 1 );
					i = 0;
					continue;
				} //endif
				++i;
			}

			// Reached only after a full read, so a failed read leaves the loaded language code
			// unchanged.
			loadedLocale = locale;

		} catch( Exception ex ) {
			ex.printStackTrace();
		} finally {
			try {
				if ( in != null )
					in.close();
			} catch( Exception ex ) {}
		} //endtry

		System.gc();

	} //enddef

	/**
	 * Возвращает строку на текущем языке.
	 *
	 * @param   id идентификатор строки
	 * @return строка на текущем языке
	 */
	private static String getString( int id ) {
		// Ids of 24 and above give an empty string. The listener must be set, which the drawing
		// methods check first.
		if( id >= 24 )
			return "";
		loadStrings( listener.getLocale() );
		return strings[ id ];
	} //enddef

	/**
	 * Возвращает код языка.
	 *
	 * @param    locale код языка сообщений
	 * @return код для файла с локализованными строками
	 */
	private static String getLocaleCode( byte locale ) {
		switch ( locale ) {
			case 0:
					return "SP";
			case 1:
					return "BR";
			case 2:
					return "EN";
		} //endswitch
		return "";
	} //enddef

	/**
	 * Запускает таймер с длительностью по умолчанию (91 с).
	 */
	public static void start() {
		startWithMinutes( 91 );
	} //enddef

	/**
	 * Запускает таймер заданной длительности.
	 *
	 * @param duration продолжительность таймера в секундах
	 */
	public static void startWithMinutes( int duration ) {

        // Takes seconds: 91 gives 91000 ms. Starting again clears any accumulated stopped time.
        durationMs = duration * 1000;
        startTime = System.currentTimeMillis();
		pausedTotal = 0;
		pauseStart = -1;

	} //enddef

	/**
	 * Проверяет, запущен ли таймер.
	 *
	 * @return если <code>true</code>, таймер запущен
	 */
	public static boolean isRunning() {
		return startTime != -1;
	} //enddef

	/**
	 * Приостанавливает работу таймера, запоминая момент остановки.
	 */
	public static void resume() {
		// Records when the timer stops; a second call while stopped keeps the first moment.
		if ( startTime == -1 )
			return;

		if ( pauseStart == -1 )
			pauseStart = System.currentTimeMillis();
	} //enddef

	/**
	 * Возобновляет работу таймера, учитывая время остановки.
	 */
	public static void pause() {
		if ( startTime == -1 )
			return;

		// Adds the stopped span to pausedTotal so elapsed time skips it.
		if ( pauseStart != -1 ) {
			pausedTotal += System.currentTimeMillis() - pauseStart;
			pauseStart = -1;
		} //endif
	} //enddef

	/**
	 * Возвращает количество милисекунд, прошедших с запуска таймера.
	 *
	 * @return  количество милисекунд, прошедших с запуска таймера
	 */
	private static long getElapsed() {

		if ( startTime == -1 )
			return 0;

		lastTick = System.currentTimeMillis();
		// While stopped, elapsed time is frozen at pauseStart.
		if ( pauseStart == -1 )
			return ( lastTick - startTime - pausedTotal );
		else
			return ( pauseStart - startTime - pausedTotal );

	} //enddef

	/**
	 * Возвращает оставшееся количество секунд.
	 *
	 * @return  оставшееся количество секунд
	 */
	private static int getRemainingSeconds() {
		// Integer division truncates: 91000 ms minus 1500 elapsed gives 89. Once time runs out,
		// the result is clamped to 0.
		int rem = (int)( ( ( durationMs - getElapsed() ) / 1000 ) );
		if ( rem < 0 )
			rem = 0;
		return rem;
	} //enddef

	/**
	 * Возвращает признак 'время истекло'.
	 *
	 * @return если <code>true</code>, время истекло
	 */
	public static boolean isExpired() {
		if ( startTime == -1 )
			return false;
		// Strictly greater, so at exactly durationMs the timer is not yet expired.
		if( getElapsed() > durationMs )
			return true;
		else
			return false;
	} //enddef

	/**
	 * Отображает блокировку.
	 *
	 * @param  g          ссылка на графический контекст
	 * @param  x          абсцисса
	 * @param  y          ордината
	 * @param  screenW    ширина экрана
	 * @param  screenH    высота экрана
	 */
	public static void drawLock( Graphics g, int x, int y, int screenW, int screenH ) {
		try {
			// Loaded once and cached; if loading fails, the error is printed and loading is tried
			// again on the next call.
			if ( lockImage == null )
				lockImage = Image.createImage( "/lock.png" );

			int tempClipX = g.getClipX();
			int tempClipY = g.getClipY();
			int tempClipW = g.getClipWidth();
			int tempClipH = g.getClipHeight();

			// Widens the clip to the whole screen so the caller's clip cannot cut the icon, then
			// restores the caller's clip.
			g.setClip( 0, 0, screenW, screenH );
			g.drawImage( lockImage, x, y, Graphics.TOP | Graphics.LEFT );

			g.setClip( tempClipX, tempClipY, tempClipW, tempClipH );
		} catch( Exception e ) {
			e.printStackTrace();
		} //endtry
	} //enddef

};
