package com.melvavan.client.models;

/**
 * Provinces of China and their cities for the profile screen. cities[i] are the cities of
 * provinces[i]. Flattened in this order, the cities match one to one the city elements of
 * res/xml/hospitals.xml, which hold each city's hospitals.
 */
public class ChineseCitiesInformation {
    private ChineseCitiesInformation() {
    }

    public static final String[] provinces = {
            "Beijing", "Shanghai", "Tianjin", "Chongqing", "Guangdong",
            "Jiangsu", "Zhejiang", "Shandong", "Hubei", "Hunan",
            "Sichuan", "Henan", "Liaoning", "Fujian", "Heilongjiang"
    };

    public static final String[][] cities = {
            { "Beijing" },
            { "Shanghai" },
            { "Tianjin" },
            { "Chongqing" },
            { "Guangzhou", "Shenzhen", "Shantou" },
            { "Nanjing", "Suzhou", "Xuzhou" },
            { "Hangzhou", "Ningbo", "Wenzhou" },
            { "Jinan", "Qingdao" },
            { "Wuhan" },
            { "Changsha" },
            { "Chengdu" },
            { "Zhengzhou" },
            { "Shenyang", "Dalian" },
            { "Fuzhou", "Xiamen" },
            { "Harbin" }
    };
}
