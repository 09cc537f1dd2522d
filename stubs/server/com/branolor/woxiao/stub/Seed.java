package com.branolor.woxiao.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * State of the stand-in school servers (StubServer), read by Gson from the seed file
 * (stubs/server/seed.json) and changed in place by the requests. Colours ("#rrggbb") stand for images.
 */
class Seed {
    School school;
    List<Course> courses = new ArrayList<>();
    List<Parent> parents = new ArrayList<>();
    List<Teacher> teachers = new ArrayList<>();
    List<Klass> classes = new ArrayList<>();
    List<Student> students = new ArrayList<>();
    List<Card> cards = new ArrayList<>();
    Map<String, String> images = new LinkedHashMap<>();
    List<Sub> subscriptions = new ArrayList<>();
    List<Pkg> packages = new ArrayList<>();
    List<Delivery> deliveries = new ArrayList<>();
    List<Ad> ads = new ArrayList<>();
    Release release;

    static class School { int schoolID; String schoolName; }
    static class Course { int courseID; String courseName; }
    static class Parent { int userID; String mobile, pwdMD5, nickName, pinyin, sex, personal_MSG, icon; }
    static class Teacher { int teacherID; String mobile, pwdMD5, name, pinyin, sex, personal_MSG, icon; }
    static class Klass { int classID, sectID; String sectName; List<Integer> teacherIDs = new ArrayList<>(), courseIDs = new ArrayList<>(); }
    static class Student {
        int studID, classID;
        String name, sex, birthDay, address, icon;
        List<Guardian> guardians = new ArrayList<>();
    }
    static class Guardian { int userID; String appellation; }
    static class Card { String cardID, name; Integer studID; boolean lost; }
    static class Sub {
        String subscriptionID, name, memo, tags, owner, tel, email, address, icon;
        int type;
        List<Integer> subscribers = new ArrayList<>();
        List<Menu> functionMenu = new ArrayList<>();
    }
    static class Menu { String title, targetValue; int type; List<Menu> subMenu = new ArrayList<>(); }
    static class Pkg { String keyID, subscriptionID, publishTime; boolean menu; List<Article> articles = new ArrayList<>(); }
    static class Article { String keyID, title, summary, titleImage, html; }
    static class Delivery {
        int userID; String keyID;
        Delivery(int userID, String keyID) { this.userID = userID; this.keyID = keyID; }
    }
    static class Ad { int adID, adType, adPlayTime; String image, adURL; }
    static class Release { String versionCode, versionName, versionMemo, apk; }
}
