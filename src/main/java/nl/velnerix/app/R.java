package nl.velnerix.app;

public final class R {
  private R() {}

  public static final class color {
    public static int velnerix_petrol = 2131034168;
    private color() {}
  }

  public static final class drawable {
    public static int ic_notification = 2131165277;
    public static int ic_vivafit = 2131165279;
    public static int velnerix_foreground = 2131165280;
    public static int velnerix_launcher = 2131165281;
    public static int velnerix_mark = 2131165282;
    public static int widget_background = 2131165299;
    public static int widget_button = 2131165300;
    public static int widget_card = 2131165301;
    public static int widget_logo = 2131165302;
    public static int widget_pill = 2131165303;
    public static int widget_pill_accent = 2131165304;
    public static int widget_progress = 2131165305;
    public static int widget_progress_soft = 2131165306;
    private drawable() {}
  }

  public static final class id {
    public static int action_food = 2131230769;
    public static int action_training = 2131230777;
    public static int action_water = 2131230778;
    public static int calories = 2131230790;
    public static int calories_bar = 2131230791;
    public static int calories_label = 2131230792;
    public static int row_1 = 2131230854;
    public static int row_1_mark = 2131230855;
    public static int row_1_name = 2131230856;
    public static int row_1_when = 2131230857;
    public static int row_2 = 2131230858;
    public static int row_2_mark = 2131230859;
    public static int row_2_name = 2131230860;
    public static int row_2_when = 2131230861;
    public static int row_3 = 2131230862;
    public static int row_3_mark = 2131230863;
    public static int row_3_name = 2131230864;
    public static int row_3_when = 2131230865;
    public static int row_4 = 2131230866;
    public static int row_4_mark = 2131230867;
    public static int row_4_name = 2131230868;
    public static int row_4_when = 2131230869;
    public static int row_5 = 2131230870;
    public static int row_5_mark = 2131230871;
    public static int row_5_name = 2131230872;
    public static int row_5_when = 2131230873;
    public static int row_6 = 2131230874;
    public static int row_6_mark = 2131230875;
    public static int row_6_name = 2131230876;
    public static int row_6_when = 2131230877;
    public static int training_action = 2131230931;
    public static int training_detail = 2131230932;
    public static int training_icon = 2131230933;
    public static int training_title = 2131230934;
    public static int water = 2131230944;
    public static int water_bar = 2131230945;
    public static int water_label = 2131230946;
    public static int week_bar = 2131230948;
    public static int week_progress = 2131230949;
    public static int widget_actions = 2131230950;
    public static int widget_date = 2131230951;
    public static int widget_diary = 2131230952;
    public static int widget_open = 2131230953;
    public static int widget_root = 2131230954;
    public static int widget_training = 2131230955;
    public static int widget_water = 2131230956;
    public static int widget_week = 2131230957;
    private id() {}
  }

  public static final class layout {
    public static int widget = 2131427372;
    public static int widget_large = 2131427373;
    public static int widget_medium = 2131427374;
    private layout() {}
  }

  public static final class raw {
    public static int velnerix_alarm = 2131492864;
    public static int velnerix_soft = 2131492865;
    public static int velnerix_subtle = 2131492866;
    private raw() {}
  }

  public static final class string {
    public static int compact_calories = 2131558435;
    public static int compact_protein = 2131558436;
    public static int compact_protein_units = 2131558437;
    public static int compact_water = 2131558438;
    public static int remaining_calories = 2131558440;
    public static int remaining_water = 2131558441;
    public static int supabase_key = 2131558444;
    public static int supabase_url = 2131558445;
    public static int widget_description = 2131558446;
    public static int widget_label_0 = 2131558447;
    public static int widget_label_1 = 2131558448;
    public static int widget_label_10 = 2131558449;
    public static int widget_label_11 = 2131558450;
    public static int widget_label_12 = 2131558451;
    public static int widget_label_2 = 2131558452;
    public static int widget_label_3 = 2131558453;
    public static int widget_label_4 = 2131558454;
    public static int widget_label_5 = 2131558455;
    public static int widget_label_6 = 2131558456;
    public static int widget_label_7 = 2131558457;
    public static int widget_label_8 = 2131558458;
    public static int widget_label_9 = 2131558459;
    public static int widget_week_description = 2131558460;
    public static int widget_wordmark = 2131558461;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131623941;
    public static int AppTheme_NoActionBar = 2131623942;
    public static int BaseTheme = 2131624099;
    private style() {}
  }

  public static final class xml {
    public static int config = 2131755008;
    public static int data_extraction = 2131755009;
    public static int file_paths = 2131755010;
    public static int widget_info = 2131755011;
    public static int widget_week_info = 2131755012;
    private xml() {}
  }
}
