/**
 * Keeps the program's shared settings and interface text as public static fields. Any class can
 * read or overwrite them directly, so a change made by one screen is seen by every other. Numeric
 * and string values start at fixed defaults, and most text fields start empty. The label arrays
 * are handed out as the same array objects, not as copies.
 */
public class AppConfig {
   /**
    * Identifies the client platform; it sits with the model and platform version below.
    */
   public static String osName = "os";
   public static String deviceModel = "SonyEricssonC902";
   public static String platformVersion = "1.1";
   public static byte layout = 0;
   public static String cacheKey = "";
   public static String lastError = "";
   public static String serverUrl = "";
   public static String authToken = "";
   public static String userName = "";
   public static String playlistName = "";
   public static String trackTitle = "";
   public static String artistName = "";
   /**
    * Starts at the first position of whatever list it refers to.
    */
   public static int selectedIndex = 0;
   /**
    * Default retry limit; with the value 2, at most two further attempts are allowed after the
    * first.
    */
   public static int maxRetries = 2;
   public static boolean autoPlay = true;
   public static String genreName = "";
   public static String albumTitle = "";
   public static String helpText = "";
   public static String fileName = "";
   public static String downloadPath = "";
   public static String searchQuery = "";
   public static byte repeatMode = 0;
   public static String lyricsText = "";
   /**
    * Starts at -1 rather than 0, unlike the other byte flags here, so 0 can remain a real action
    * value.
    */
   public static byte pendingAction = -1;
   public static String sortOrder = "";
   public static String filterText = "";
   public static String headerText = "";
   public static String footerText = "";
   public static String noticeText = "";
   public static String errorMessage = "";
   public static String shortCodeA = "GJ";
   public static String shortCodeB = "PT";
   /**
    * The only string field that starts as null instead of empty, so readers must check for null
    * before using it.
    */
   public static String pendingUpdate = null;
   public static byte dirtyFlag = 0;
   /**
    * Kept negative, as MIDP asks for keys that have no Unicode character, so it cannot clash with
    * the positive codes of character keys.
    */
   public static int softKeyLeft = -6;
   public static int softKeyRight = -7;
   public static int selectKeyCode = 9;
   /**
    * Download and streaming each have their own chunk size, so either can be tuned without
    * affecting the other.
    */
   public static int downloadChunkSize = 100;
   public static int streamChunkSize = 64;
   /**
    * SortMenuScreen passes this whole array to setMenu, so every screen that does the same shares
    * one array. Changing an element changes their menus too. Some texts appear more than once,
    * such as "Отмена", so looking a label up by its text finds only the first copy.
    */
   public static String[] menuLabels = new String[]{
      "Основной интерфейс",
      "Назад",
      "Выход",
      "Выйти",
      "Краткое введение",
      "Отмена",
      "Плейлист",
      "Интерактивная информация",
      "Рассказать другу",
      "Обновление",
      "Установка времени загрузки",
      "Помощь",
      "Загрузить плейлист",
      "Новый плейлист",
      "Редактирование плейлистов",
      "Вещать",
      "Набор мелодий",
      "Отмена",
      "Навигация",
      "Последние обновления",
      "Песни Daquan",
      "Музыка",
      "Искать",
      "Параметры загрузки",
      "Загрузки",
      "Топ музыка",
      "Открыть",
      "Предыдущий",
      "Следующий",
      "Обновление",
      "Послать",
      "Стоп",
      "Загрузить сейчас",
      "Сохранить",
      "Перейти к загрузке",
      "Удалить выбранные файлы",
      "Онлайн песни",
      "Сроки загрузки",
      "Операционный",
      "Следующий",
      "Предыдущий",
      "Добавить",
      "Искать",
      "Операционный",
      "Скачать звон (HD)",
      "Скачать звон (уменьшение)",
      "Установить в качестве мелодии звонка",
      "Загрузить сейчас",
      "Сроки загрузки",
      "Ввод",
      "Переместить выбранный элемент",
      "Переместить выбранный элемент вниз",
      "Начало",
      "Пауза",
      "Удалить плейлист",
      "Музыкальный чарт",
      "Музыка",
      "Обычный",
      "Реестр",
      "Набор номера",
      "Да",
      "Нет",
      "Сборы",
      "Отказаться от онлайн песни",
      "Заказ",
      "Стоп",
      "Заказ онлайн песни",
      "Режим воспр.",
      "Обычный",
      "Случайный",
      "Повтор одного",
      "Это музыкальный проигрыватель",
      "Music Club",
      "Добавить в избранное",
      "Онлайн плейлист",
      "Плейлисты",
      "Недавние",
      "Избранное",
      "Все треки",
      "Артист",
      "Альбом",
      "Жанр",
      "Удалить избранное",
      "Удалить файл",
      "Недавние",
      "Избранное",
      "Сканирование",
      "MPlayer",
      "Ввод",
      "Присоединиться к клубу",
      "Удалить все",
      "Журнал загрузок",
      "Загрузки",
      "Свойства",
      "Сортировка",
      "Последние",
      "Очистить журнал",
      "Прошедшие события",
      "Премиум членство",
      "Правила",
      "Рекомендовать другу вступить в клуб",
      "Скидки",
      "Скачать выбранные элементы",
      "Клуб",
      "Переключить фон",
      "Открыть",
      "Близко",
      "Атрибуты файлов",
      "Название",
      "Путь",
      "Обновить список",
      "Очистить кэш-память",
      "Информация",
      "Полная загрузка песни"
   };
   
   /**
    * Progress text shown while data is being read.
    */
   public static String extractingDataMessage = "Извлечение данных";
   public static String latestVersionMessage = "У вас уже есть последняя версия.";
   /**
    * Question asked before the player closes.
    */
   public static String exitConfirmMessage = "Выйти из плеера?";
   /**
    * Three display names for kinds of media.
    */
   public static String[] mediaTypeNames = new String[]{
      "Картинка",
      "MP3",
      "Телевидение"
   };
   public static String infoTitle = "Информация";
   public static String confirmTitle = "Подтверждение";
   /**
    * Short description of the club service, shown to the user.
    */
   public static String serviceInfo = "Music Club: полные версии онлайн песен и скидки на загрузки для участников клуба.";
}
