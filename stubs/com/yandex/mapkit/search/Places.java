// Stand-in for Yandex MapKit (a native renderer + Yandex search service, not available on a JVM).
package com.yandex.mapkit.search;

import com.yandex.mapkit.GeoObject;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.indoor.IndoorLevel;
import com.yandex.mapkit.map.GeoObjectSelectionMetadata;
import com.yandex.runtime.any.Collection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The data behind the stand-in's search, suggest and base-map objects: named places of central
 * Moscow (kind G street/square, B organisation/landmark, T transit; levels of indoor plans, top
 * first).
 */
public final class Places {
    public static final String CITY = "Москва";
    private static final String DATA = ""
            + "G;55.7539;37.6208;Красная площадь\n"
            + "B;55.7520;37.6175;Московский Кремль\n"
            + "B;55.7547;37.6215;ГУМ;3,2,1\n"
            + "B;55.7607;37.6204;ЦУМ;5,4,3,2,1,-1\n"
            + "B;55.7601;37.6186;Большой театр\n"
            + "B;55.7446;37.6055;Храм Христа Спасителя\n"
            + "B;55.7414;37.6208;Третьяковская галерея\n"
            + "B;55.7473;37.6051;Пушкинский музей\n"
            + "B;55.7298;37.6011;Парк Горького\n"
            + "B;55.7510;37.6290;Парк Зарядье\n"
            + "B;55.7491;37.5394;Афимолл Сити;4,3,2,1,0\n"
            + "B;55.7446;37.5662;ТЦ Европейский;4,3,2,1,0,-1\n"
            + "B;55.7033;37.5302;МГУ имени М. В. Ломоносова\n"
            + "B;55.8262;37.6377;ВДНХ\n"
            + "B;55.8197;37.6117;Останкинская телебашня\n"
            + "B;55.7158;37.5537;Стадион Лужники\n"
            + "B;55.7263;37.5561;Новодевичий монастырь\n"
            + "B;55.6156;37.6822;Музей-заповедник Царицыно\n"
            + "B;55.6677;37.6709;Музей-заповедник Коломенское\n"
            + "B;55.7924;37.6759;Парк Сокольники\n"
            + "B;55.7722;37.7570;Измайловский парк\n"
            + "G;55.7655;37.6056;Пушкинская площадь\n"
            + "G;55.7636;37.6065;Тверская улица\n"
            + "G;55.7500;37.5930;улица Арбат\n"
            + "G;55.7524;37.5870;улица Новый Арбат\n"
            + "G;55.7596;37.6268;Лубянская площадь\n"
            + "G;55.7627;37.6352;Мясницкая улица\n"
            + "G;55.7589;37.6456;улица Покровка\n"
            + "G;55.7570;37.6360;улица Маросейка\n"
            + "G;55.7390;37.6280;Пятницкая улица\n"
            + "G;55.7570;37.6230;Никольская улица\n"
            + "G;55.7650;37.6140;улица Петровка\n"
            + "G;55.7613;37.6434;Чистопрудный бульвар\n"
            + "G;55.7717;37.6206;Цветной бульвар\n"
            + "G;55.7636;37.5925;Патриаршие пруды\n"
            + "G;55.7440;37.5470;Кутузовский проспект\n"
            + "G;55.7080;37.5860;Ленинский проспект\n"
            + "G;55.7890;37.6360;проспект Мира\n"
            + "G;55.7106;37.5532;Воробьёвы горы\n"
            + "T;55.7570;37.6150;метро Охотный Ряд\n"
            + "T;55.7575;37.6190;метро Театральная\n"
            + "T;55.7566;37.6215;метро Площадь Революции\n"
            + "T;55.7520;37.6100;метро Библиотека имени Ленина\n"
            + "T;55.7656;37.6040;метро Пушкинская\n"
            + "T;55.7698;37.5965;метро Маяковская\n"
            + "T;55.7353;37.5931;метро Парк культуры\n"
            + "T;55.7563;37.6310;метро Китай-город\n"
            + "T;55.7753;37.6548;метро Комсомольская\n"
            + "T;55.7586;37.6592;метро Курская\n"
            + "T;55.7767;37.5822;Белорусский вокзал\n"
            + "T;55.7737;37.6567;Казанский вокзал\n"
            + "T;55.7764;37.6552;Ленинградский вокзал\n"
            + "T;55.7432;37.5663;Киевский вокзал\n";

    public static final class Place {
        public final String id, name;
        public final Point point;
        /** A SuggestType value. */
        public final int type;
        /** Null when the place has no indoor plan. */
        public final List<IndoorLevel> levels;

        Place(String id, String name, Point point, int type, List<IndoorLevel> levels) {
            this.id = id;
            this.name = name;
            this.point = point;
            this.type = type;
            this.levels = levels;
        }

        public GeoObject toGeoObject() {
            return new GeoObject(name, Collections.singletonList(Geometry.fromPoint(point)),
                    new Collection(new GeoObjectSelectionMetadata(id, "poi")));
        }
    }

    private static List<Place> places;

    private Places() {
    }

    /** The table, or null when it cannot be read. */
    public static synchronized List<Place> all() {
        if (places == null) {
            try {
                List<Place> list = new ArrayList<>();
                for (String line : DATA.split("\n")) {
                    String[] f = line.split(";");
                    List<IndoorLevel> levels = null;
                    if (f.length > 4) {
                        levels = new ArrayList<>();
                        for (String l : f[4].split(",")) levels.add(new IndoorLevel(l, l));
                    }
                    int type = f[0].equals("G") ? SuggestType.GEO.value : f[0].equals("B") ? SuggestType.BIZ.value : SuggestType.TRANSIT.value;
                    list.add(new Place("poi" + list.size(), f[3], new Point(Double.parseDouble(f[1]), Double.parseDouble(f[2])), type, levels));
                }
                places = Collections.unmodifiableList(list);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return places;
    }

    /** Great-circle distance in metres. */
    public static double distance(Point a, Point b) {
        double la1 = Math.toRadians(a.getLatitude()), la2 = Math.toRadians(b.getLatitude());
        double dLa = la2 - la1, dLo = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
